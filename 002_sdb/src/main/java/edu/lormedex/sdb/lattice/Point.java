package edu.lormedex.sdb.lattice;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.DimensionalityError;
import edu.lormedex.sdb.common.FloatDatum;
import edu.lormedex.sdb.common.IllegalArgumentError;
import edu.lormedex.sdb.common.SpaceID;

/**
 * Coordinates are stored as floats. The double constructors narrow each value.
 */
public class Point extends SpaceID {

  /***************************************************************
   * Protected members:
   ***************************************************************/

  protected float[] axes;

  /***************************************************************
   * Public interfaces:
   ***************************************************************/

  /**
   * Constructs a point without a coordinate array.
   **/
  Point() {
  }
  
  public Point(int n) {
      axes = new float[n];
  }
  
  public Point(double x) {
      axes = new float[1];
      axes[0] = (float) x;
  }
  
  public Point(double x, double y) {
      axes = new float[2];
      axes[0] = (float) x;
      axes[1] = (float) y;
  }
  
  public Point(double x, double y, double z) {
      axes = new float[3];
      axes[0] = (float) x;
      axes[1] = (float) y;
      axes[2] = (float) z;
  }
  
  public Point(Datum datum) {
      int d = datum.size();
      axes = new float[d];
      for (int i = 0; i < d; i++)
          axes[i] = datum.getFloat(i);
  }

  /**
   * Constructs a point by copying a float array containing the
   * point's coordinates.
   *
   * @param coords The coordinates that should be copied into
   * this point's internal coordinate array.
   **/
  public Point(float[] coords) {
    // Cloned so later changes to coords do not alter this point.
    axes = (float[])coords.clone();
  }

  public Point(float[] coords, int startIndex, int numCoords) {

    // Sized before copying, so on short input the unfilled axes stay 0.0f. Example: coords of
    // length 5, startIndex 3 and numCoords 3 give (c3, c4, 0).
    axes = new float[numCoords];

    try {
      for (int i = 0; i < numCoords; i++)
        axes[i] = coords[startIndex + i]; 
    }
    catch(ArrayIndexOutOfBoundsException e) {
      new IllegalArgumentError(1,
                               "Point constructor: " +
                               "insufficient data.");
    }
    
    
  }

  /**
   * Performs a "deep copy".
   **/
  public Point(Point p) {
      // Clones the array so the two points never share coordinates.
      axes = (float[])p.axes.clone();
  }

  public Datum makeDatum() {
      return new FloatDatum(axes);
  }
  
  /**
   * @return The value this point's coordinate along the specified
   * axis.
   *
   * @param axisNumber The axis along which the coordinate is
   * desired.
   **/
  public final int getIntAxis(int axisNumber) {
    // The cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
    return (int)getCoord(axisNumber);
  }


  /**
   * @return The value this point's coordinate along the specified
   * axis.
   *
   * @param axisNumber The axis along which the coordinate is
   * desired.
   **/
  public final float getFloatAxis(int axisNumber) {
    return axes[axisNumber];
  }

  /**
   * @return The value this point's coordinate along the specified
   * axis.
   *
   * @param axisNumber The axis along which the coordinate is
   * desired.
   **/
  public float getCoord(int axisNumber) {
    return axes[axisNumber];
  }



  /**
   * Returns this point's coordinates as a array.
   *
   * @return This point's coordinates in a float array.
   **/
  public float[] getCoords(float[] axes) {
    // Copies as many coordinates as the argument holds. A shorter array gets only the leading
    // axes, and a longer one is filled up to dim() before the catch. The argument array itself is
    // returned.
    int d = axes.length;

    try {
      for (int i = 0; i < d; i++)
        axes[i] = this.axes[i];
    }
    catch(ArrayIndexOutOfBoundsException e) {
      new IllegalArgumentError(1,
                               "Argument array is too short.");      
    }

    return axes;
  }
    
  /**
   * Returns this point's coordinates as a array.
   *
   * @return This point's coords in a float array.
   **/
  float[] getCoords() {
    // Returns the internal array, not a copy, so writes to it change this point.
    return axes;
  }

  /**
   * Sets the value of this point along the specified axis.
   *
   * @param axisnumber The number of the axis along which to set the coordinate.
   * @param value The value to set the coordinate to.
   */
  public void setCoord(int axisnumber, float value)
    {
	axes[axisnumber] = value; 
    }

  /**
   * Sets the value of this point along the specified axis.
   *
   * @param axisnumber The number of the axis along which to set the coordinate.
   * @param value The value to set the coordinate to.
   */
  public final void setCoord(int axisnumber, int value) {
    // The int is widened to float, which is exact only up to 2^24. Example: 16777217 is stored as
    // 16777216.
    axes[axisnumber] = value; 
  }

  /**
   * Duplicates this point.
   **/
  public Object clone() {
    // Builds the copy directly and gives it its own array, so the clone is independent of this
    // point.
    Point n = new Point();
      
    n.axes = new float[axes.length];
    System.arraycopy(axes, 0, n.axes, 0, axes.length);
    
    return n;
  }
  
  /**
   * @return The dimension of this point.
   **/
  public final int dim() {
    return axes.length;
  }
    
  /**
   * Assigns the coordinates of this point from an existing point.
   *
   * @param id The point from which to obtain the new
   * coordinates for this point.
   **/
  public void assign(Point id) {
    // Loops over id's dimension, so id must not have more axes than this point.
    int d = id.dim();
      
    for (int i = 0; i < d; i++)
      setCoord(i, id.getCoord(i));

  }

 public void assign(float[] coords, int pointIndex, int numCoords)
 {
   // Reads coords as packed points of numCoords floats each. Example: pointIndex 2 with numCoords
   // 3 reads coords[6..8].
   setCoords(coords, pointIndex * numCoords, numCoords);
 }

 public void setCoords(float[] coords, int startIndex, int numCoords)
 {
   try {
     // On short input the leading axes are already overwritten when the exception is caught.
     for (int i = 0; i < numCoords; i++)
       axes[i] = coords[startIndex + i]; 
   }
   catch(ArrayIndexOutOfBoundsException e) {
     new DimensionalityError(1,
                             "Tried to assign to a Point of "+
                             "different dimensionality.");
   }

  }




  /**
   * Replaces this point with the sum of itself and another point.
   *
   * @param dsd the other point.
   **/
  public void add(Point dsd) {
    int d = dsd.dim();
      
    if (d != dim())
      new DimensionalityError(1,
                              "Can't add IDs of different dimensionality.");


    // Iterates over dsd's dimension.
    for (int i = 0; i < d; i++)
		setCoord(i, getCoord(i) + dsd.getCoord(i));
  }
    
  /**
   * Replaces this point with its negation.
   **/
  public void negate() {
    int d = dim();

    for (int i = 0; i < d; i++)
		setCoord(i, -getCoord(i));
  }
    
  /**
   * Replaces this point with the difference of itself and another point.
   *
   * @param dsd the other point.
   **/
  public void subtract(Point dsd) {
    int d = dsd.dim();
      
    if (d != dim())
      new DimensionalityError(1,
                              "Can't subtract IDs of different dimensionality.");


    for (int i = 0; i < d; i++)
		setCoord(i, getCoord(i) - dsd.getCoord(i));
  }

  /**
   * @return <code>true</code> if this point is inside the specified bounds.
   * Otherwise returns <code>false</code>.
   *
   * @param db The bounds in question.
   **/
  public boolean containedBy(GBounds db) {
    Point id0 = db.getLower();
    Point id1 = db.getUpper();

    // Inclusive at both ends, on every axis.
    return id0.lessThanOrEqual(this) && id1.greaterThanOrEqual(this);
  }

  /**
   * @return <code>true</code> if this point is equal to the
   * specified point. Otherwise returns <code>false</code>.
   *
   * @param id The other point.
   **/
  public boolean equal(Point id) {
    int d = id.dim();
      
    if (d != dim())
      new DimensionalityError(1,
                              "Can't compare IDs of different dimensionality.");

    for (int i = 0; i < d; i++)
      if (getCoord(i) != id.getCoord(i))
        return false;
      
    return true;
  }
    
  /**
   * @return <code>true</code> if this point is less than
   * or equal to the specified point in every dimension.
   * Otherwise returns <code>false</code>.
   *
   * @param dsd The other point.
   **/
  public boolean lessThanOrEqual(Point dsd) {
    int d = dsd.dim();
      
    if (d != dim())
      new DimensionalityError(1,
                              "Can't compare IDs of different dimensionality.");


    for (int i = 0; i < d; i++)
      if (getCoord(i) > dsd.getCoord(i))
        return false;

    return true;
  }
    
  /**
   * @return <code>true</code> if this point is greater than or
   * equal to the specified point in every dimension.  Otherwise
   * returns <code>false</code>.
   *
   * @param dsd The other point.
   **/
  public boolean greaterThanOrEqual(Point dsd) {
    int d = dsd.dim();
      
    if (d != dim())
      new DimensionalityError(1,
                              "Can't compare IDs of different dimensionality.");

    for (int i = 0; i < d; i++)
      if (getCoord(i) < dsd.getCoord(i))
        return false;

    return true;


  }
  
  boolean equals(Point p)
  {
      return false;
  }
  
  public float distance(Point p)
  {
      // Iterates over this point's dimension, so p needs at least as many axes. Example: (0,0) to
      // (3,4) gives 5.
      int d = axes.length;
      float distance = (float) 0.0;
      for (int i = 0; i < d; i++)
      {
          float dist = axes[i] - p.axes[i];
          distance += dist * dist;
      }
      
      // The sum is accumulated in float, and the square root is taken in double, then narrowed.
      return (float) Math.sqrt(distance);
  }

  public String toString()
  {
    return toString("");
  }

  public String toString(String indent)
  {
    int d = dim();
    int i;

    String result = new String(indent + "<Point (");
    // Leaves i at d-1 so the last coordinate gets the closing parenthesis. Example: (1,2) gives
    // "<Point (1.0,2.0)>". A zero-length point throws ArrayIndexOutOfBoundsException.
    for (i = 0; i < d-1; i++)
      result += getCoord(i) + ",";

    result += getCoord(i) + ")>";

    return result;
  }

  public void print()
  {
	System.out.println(this);
  }

}
