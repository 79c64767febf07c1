package edu.lormedex.sdb.lattice;

import edu.lormedex.sdb.common.Bounds;
import edu.lormedex.sdb.common.DimensionalityError;
import edu.lormedex.sdb.common.DimensionalityException;

/** An N-dimensional rectangular region, specified by a lower and upper bound.
 */
public class GBounds extends Bounds implements Cloneable {
  /**
   * Both arrays have one entry per axis, and the sorting constructors leave lower[i] <= upper[i]
   * on every axis. dim() is read from lower.length alone, and many methods index upper by that
   * same length.
   */
  protected float lower[], upper[];

  /** Constructs Bounds given two points on opposite bounds.
   *  These points need not be the actual upper and lower bounds; 
   *  the constructor will sort this out automatically.
   *  @param v1 One of the two corners
   *  @param v2 The other of the two corners
   */
  public GBounds(Point v1, Point v2) {
    int d = v1.dim();

    if (d == v2.dim()) {
      // Cloning gives this object arrays of its own. The swaps below and later moves then write
      // only here, never into the arrays the Points handed back.
      lower = (float[])v1.getCoords().clone();
      upper = (float[])v2.getCoords().clone();
      float lowervalue;
      float uppervalue;

      // Each axis is ordered on its own, so the corners need not be the real lower and upper
      // corners. (2,3) and (0,7) give lower (0,3) and upper (2,7).
      for (int i=0; i<d; i++) {
        lowervalue = lower[i];
        uppervalue = upper[i];
        if (lowervalue > uppervalue) {
          lower[i] = uppervalue;
          upper[i] = lowervalue;
        }
      }
    } else {
      new DimensionalityError(0, "Can't create " +
                              "GBounds with two corners of different " +
                              "dimensionality.");
    }
  }

  /** Constructs a hypercube with its lower bound at the origin.
   *  @param dimensions The width, height, etc. of the region.
   */
  public GBounds(Point dimensions) {
    int d = dimensions.dim();

    lower = new float[d];
    upper = dimensions.getCoords(new float[d]);

    for (int i=0; i<d; i++) {
      lower[i] = 0;
      // Math.abs keeps the lower corner at the origin even for negative sizes: a size of (-3, 4)
      // gives upper (3, 4).
      upper[i] = Math.abs(upper[i]);
    }
  }

  /**  Constructs a HyperCube given its dimensions. 
   *   @param  dimensions The width, height, etc. of the region.
   */
  public GBounds(float dimensions[]) {
    int d = dimensions.length;
    lower = new float[d];
    upper = new float[d];
    for (int i=0; i<d; i++) {
      lower[i] = 0;
      // A negative size becomes a positive width, so lower stays at 0 and lower <= upper holds.
      upper[i] = Math.abs(dimensions[i]);
    }
  }

  /** Constructs a GBounds given its lower and upper corners.
   *  Note:  upper and lower will not be cloned.
   *  If anyone else later modifies them, problems will ensue.
   *
   *  Element-wise comparisons are made in order to ensure proper ranges
   *  (lower is actually lower).
   */
  GBounds(float lower[], float upper[]) {
    int d = lower.length;
    try {
      // The swaps below write into the arrays passed in, so the caller sees them reordered as
      // well.
      for (int i=0; i<d; i++) {
        float lowervalue  = lower[i];
        float uppervalue  = upper[i];

        if (lowervalue > uppervalue) {
          lower[i] = uppervalue;
          upper[i] = lowervalue;
        }
      }

      this.lower=lower;
      this.upper=upper;
    } catch (ArrayIndexOutOfBoundsException a) {
      new DimensionalityError( 1, 
                               "Can't create GBounds with two corners of " +
                               "different dimensionality.");
    }
  }

  /** Constructs GBounds based on another GBounds.
   *  Bounds are cloned (not just references copied).
   */
  public GBounds(GBounds b) {
    // Cloned so that later moves of either object leave the other unchanged.
    lower = (float[])b.lower.clone();
    upper = (float[])b.upper.clone();
  }

  protected GBounds(int dimension) {
    // Both arrays start zero-filled and the caller is expected to fill them; copyAndMoveToOrigin
    // does so.
    lower = new float[dimension];
    upper = new float[dimension];
  }


//  ////////////////////////////////
//  /////  COPYING & ASSIGNING  ////
//
  /** Constructs a copy of the GBounds.
   *  Same effect as clone().
   */
  public final GBounds copy() {
    // The arrays are cloned, so the copy and the original never share storage. They are already
    // ordered, so the constructor's swap loop leaves them as they are.
    return new GBounds((float[])lower.clone(), (float[])upper.clone());
  }

  public GBounds copyBounds() {
    return new GBounds((float[])lower.clone(), (float[])upper.clone());
  }


  /** Returns a copy of the GBounds as type Object. */
  public Object clone() {
    // A new GBounds is built here instead of calling super.clone(), so cloning a subclass instance
    // also yields a plain GBounds.
    return new GBounds((float[])lower.clone(), (float[])upper.clone());
  }

  /** Assigns one GBounds to another.
      No new arrays are instantiated.
      The lower and upper fields are exactly the same.  This is probably not
      even a good idea, they should be cloned.
  */
  final void assign(GBounds b) {
    // After this both objects share the same arrays, so move() or moveTo() on one also moves the
    // other.
    lower = b.lower;
    upper = b.upper;
  }

  final void assign(float lower[], float upper[]) {
    // The arrays are taken as given, with no length check, no ordering and no copy. The caller
    // must pass equal-length arrays with lower <= upper on every axis.
    this.lower = lower;
    this.upper = upper;
  }

  /** Assigns a new lower Bound to the HyperCube. 
   *   Note:  No new arrays are instantiated; the Bounds' lower bound becomes the
   *          same array as the argument's.
   */
  final void assignLower(Point lower) {
    // No ordering or length check is made here; the caller must keep lower <= upper and match
    // dim().
    this.lower = lower.getCoords();
  }

  /** Assigns a new upper Bound. */
  final void assignUpper(Point upper) {
    this.upper = upper.getCoords();
  }

  /** Assigns a new lower Bound. */
  final void assignLower(float lower[]) {
    this.lower = lower;
  }

  /** Assigns a new upper Bound. */
  final void assignUpper(float upper[]) {
    this.upper = upper;
  }


//  /////////////////////////
//  /////  GET & SET    /////
//
  /** Changes lower Bound of the GBounds to the value provided by the Point.
   *   Note:  All coordinate data is copied to the lower Bound; this is different
   *          from assignLower() which just assigns a new array to the bound.
   */
  public final void setLower(Point lower) {
    if (this.lower.length == lower.dim()) {
      // Only the length is checked. The new lower must not exceed the current upper on any axis,
      // since nothing reorders them here.
      this.lower = lower.getCoords().clone();
    } else {
      new DimensionalityError(1, "Argument has " +
                              "wrong dimensionality.");
    }
  }

  /** Changes upper Bound of the GBounds. */
  public final void setUpper(Point upper) {
    // The length is compared against lower because both arrays are kept at the same length.
    if (lower.length == upper.dim()) {
      this.upper = upper.getCoords().clone();
    } else {
      new DimensionalityError(1, "Argument has " +
                              "wrong dimensionality.");
    }
  }

  /** Changes lower Bound of the GBounds. */
  public final void setLower(float lower[]) {
    if (this.lower.length == lower.length) {
      this.lower = (float[])lower.clone();
    } else {
      new DimensionalityError(1, "Argument has " +
                              "wrong dimensionality.");
    }
  }

  /** Changes the upper Bound of the GBounds. */
  public final void setUpper(float upper[]) {
    if (lower.length == upper.length) {
      this.upper = (float[])upper.clone();
    } else {
      new DimensionalityError(1, "Argument has " +
                              "wrong dimensionality.");
    }
  }

  /** Returns the lower Bound of the GBounds in the form of type Point.
      Use getLowerArray for max. speed.
  */
  public final Point getLower() {
    return new Point(lower);
  }

  /** Returns the upper Bound of the GBounds in the form of type Point.
      Use getUpperArray for max. speed.
  */
  public final Point getUpper() {
    return new Point(upper);
  }


  /** This tricky function returns the contents of the internal lower array.
  */
  final float[] getLowerArray() {
    // Hands out the internal array, so writing into it changes these bounds.
    return lower;
  }

  /** More public version of getLowerArray. */
  public final float[] getLowerArray(float arr[]) {
    // arr must hold at least dim() entries. A shorter array throws ArrayIndexOutOfBoundsException,
    // which is not caught here. Extra entries are left untouched.
    int d = lower.length;
    for (int i=0; i<d; i++) {
      arr[i] = lower[i];
    }
    return arr;
  }

  final float[] getUpperArray() {
    return upper;
  }

  public final float[] getUpperArray(float arr[]) {
    // lower.length serves as the axis count; upper has the same length.
    int d = lower.length;
    for (int i=0; i<d; i++) {
      arr[i] = upper[i];
    }
    return arr;
  }


//  ////////////////////////////
//  /////  OTHER ACCESSORS /////
//

  /** Returns number of dimensions of the hypercube. */
  public final int dim() {
    return lower.length;
  }

  /** Returns boolean value describing if an object is equal to the GBounds.
   *  Both dimensionality and lower & upper Bounds are checked.
   */
  public boolean equals(GBounds b) {
    // This overloads equals(Object) rather than overriding it. Collections, and any caller holding
    // an Object reference, use Object.equals instead. Floats are compared exactly.
    int d = dim();
    try {
      for (int i=0; i<d; i++) {
        if (lower[i]!=b.lower[i] || upper[i]!=b.upper[i]) {
          return false;
        }
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      new DimensionalityError(1, "Dimensionality " +
                              "of Bounds argument does not match this Bounds object.");
      return false;
    }
    return true;
  }

  /** Returns the N-D 'volume' of the region.  */
  public final float volume() {
    int d = lower.length;
    // Starts at 1 so the product of the widths comes out right: lower (1,1) and upper (6,6) give 5
    // * 5 = 25. A zero-dimensional box gives 1, and any zero-width axis gives 0.
    float volume = 1.0f;
    float dimensions[] = getDimensions(new float[d]);

    for (int i=0; i<d; i++) {
      volume *= dimensions[i];
    }

    return volume;
  }

  /** Returns the boundary size of a box (as in bounding boxes).
   *  It is just the lower corner subtracted from the upper corner.
   */
  public final Point getDimensions() {
    return new Point(getDimensions(new float[lower.length]));
  }

  /** Just gets the dimensions into a float/array (as opposed to an ID).
   *  A warning is issued if the array passed in doesn't have space for
   *     max. number of dimensions.
   */
  public final float[] getDimensions(float coords[]) {
    int d = lower.length;
    try {
      for (int i=0; i<d; i++) {
        // Width per axis: lower (1,1,3) and upper (4,2,7) give (3,1,4).
        coords[i] = upper[i] - lower[i];
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      new DimensionalityError(0, "Argument " +
                              "array has too few dimensions.");
    }

    return coords;
  }

  /** Returns the width of the box in the specified axis direction. */
  public final float getDimension(int axis) {
    try {
      // Widths are not negative while lower <= upper holds. The -1 returned below for an axis
      // outside 0..dim()-1 therefore cannot be mistaken for a real width.
      return upper[axis] - lower[axis];
    } catch (ArrayIndexOutOfBoundsException e) {
      new DimensionalityError(0, "Axis argument " +
                              "array is too large.");
      return -1;
    }
  }


//  ////////////////////////
//  /////  MOVE GBOUNDS /////
//

  /** Moves the GBounds by the specified offset. 
   *  @param distance  ID of offset 
  */
  public final void move(Point distance) {
    move(distance.getCoords());
  }

  /** Moves the GBounds by the specified offset.
   *  @param distance  Offset 
  */
  public final void move(float distance[]) {
    int d = lower.length;

    try {
      // Both corners get the same offset, so widths are unchanged. If distance is shorter than
      // dim(), the axes before the missing entry have already moved when the exception is caught.
      // Extra entries in distance are ignored.
      for (int i=0; i<d; i++) {
        lower[i] += distance[i];
        upper[i] += distance[i];
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      new DimensionalityError(1, "Argument " +
                        "array has too few dimensions.");
    }
  }

  /** Moves an origin-based GBounds to the specified location. */
  public void moveTo(Point location) {
    moveTo(location.getCoords());
  }

  /** Moves an origin-based GBounds to the specified location. */
  public void moveTo(float location[]) {
    int d = lower.length;
    try {
      for (int i=0; i<d; i++) {
        // Upper has to be shifted before lower is overwritten, because the offset comes from the
        // old lower. With lower 2, upper 5 and location 10, upper becomes 5 + (10 - 2) = 13 and
        // lower becomes 10, so the width of 3 is kept.
        upper[i] += location[i] - lower[i];
        lower[i] = location[i];
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      new DimensionalityError(1, "Argument array " +
                              "has too few dimensions.");
    }
  }

  /** Moves the GBounds such that the lower corner is at the origin.
      Keeps the upper corner in relative position.
  */
  public void moveToOrigin() {
    int d = lower.length;
    for (int i=0; i<d; i++) {
      // Same order as in moveTo: upper is reduced by the old lower before lower is zeroed. Lower 2
      // and upper 5 give lower 0 and upper 3.
      upper[i] -= lower[i];
      lower[i] = 0;
    }
  }

  /** Move a GBounds to the origin by copying it instead of moving the
   *  actual object.  A new GBounds is returned with lower corner at origin
   *  and upper corner in the proper relative location.
   */
  public static GBounds copyAndMoveToOrigin(GBounds b) {
    int d = b.lower.length;
    GBounds returnBounds = new GBounds(d);

    // b is only read; the result owns new arrays.
    for (int i=0; i<d; i++) {
      returnBounds.upper[i] = b.upper[i] - b.lower[i];
      returnBounds.lower[i] = 0;
    }

    return returnBounds;
  }


//  /////////////////////////
//  /////  BOUNDING VOLUME  /////
//

  /** Expands the GBounds to include both old GBounds and the argument.
   *  @param db GBounds that will be included within (possibly) expanded GBounds
  */
  public void boundingVolume(GBounds db) {
    int d = lower.length;
    try {
      for (int i=0; i<d; i++) {
        // Grows each axis to cover both ranges: [1,6] and [4,13] give [1,13]. A box already inside
        // this one leaves it unchanged.
        lower[i] = (db.lower[i] < lower[i]) ? db.lower[i] : lower[i];
        upper[i] = (db.upper[i] > upper[i]) ? db.upper[i] : upper[i];
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      new DimensionalityError( 1, "Dimensionality " +
                               "of Bounds argument does not match this Bounds " +
                               "object.");
    }
  }


//  ///////////////////////////////////////
//  /////  INTERSECTION & CONTAINMENT  /////
//

  /** Determines whether two GBounds intersect and returns boolean. */
  public boolean intersects(GBounds b2) {
    int d = lower.length;
    try {
      for (int i=0; i<d; i++) {
      // An axis rules out overlap only when one range ends strictly before the other begins. Boxes
      // that merely touch therefore count as intersecting: [0,2] and [2,5] share the value 2. This
      // relies on lower <= upper in both boxes.
      if ( ((lower[i] < b2.lower[i]) && (upper[i] < b2.lower[i])) ||
             ((b2.lower[i] < lower[i]) && (b2.upper[i] < lower[i])) ) {
          return false;
        }
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      new DimensionalityError( 1, "Dimensionality " +
                               "of Bounds argument does not match this Bounds " +
                               "object.");
      return false;
    }
    return true;
  }

  /** Return the intersecting GBounds between two GBounds (if one exists).
  *   Note: Creates 2 new float[d]s (lower & upper), each time called!
  */
  GBounds intersection(GBounds b2) {
    int d = lower.length;
    float[] max = new float[d];
    float[] min = new float[d];

    try {
      for (int i=0; i<d; i++) {
        if ( ((lower[i] < b2.lower[i]) && (upper[i] < b2.lower[i])) ||
             ((b2.lower[i] < lower[i]) && (b2.upper[i] < lower[i])) ) {
          return null;
        } else {
          // max collects the larger of the two lower values and min the smaller of the two upper
          // values. So max becomes the lower corner of the result and min its upper corner. On one
          // axis, [1,6] and [4,13] give [4,6], and touching ranges give a zero-width result.
          max[i] = (lower[i] > b2.lower[i]) ? lower[i] : b2.lower[i];
          min[i] = (upper[i] > b2.upper[i]) ? b2.upper[i] : upper[i];
        }
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      new DimensionalityError(1, "Dimensionality " +
                              "of Bounds argument does not match this Bounds object.");
      return null;
    }

    // The fresh max and min arrays are handed over without cloning, since nothing else holds them.
    return new GBounds(max, min);
  }  

  /** Another version of intersection.
   *  max and min specified so that they can be allocated once and reused.
   */
  GBounds intersection(GBounds b2, float[] max, float[] min) {
    // max and min are scratch arrays from the caller, each at least dim() long. Their contents are
    // overwritten on every call, including calls that end in null. The result gets clones of them,
    // so the same scratch arrays can be reused on the next call without altering earlier results.
    int d = lower.length;

    try {
      for (int i=0; i<d; i++) {
        if ( ((lower[i] < b2.lower[i]) && (upper[i] < b2.lower[i])) ||
             ((b2.lower[i] < lower[i]) && (b2.upper[i] < lower[i])) ) {
          return null;
        } else {
          max[i] = (lower[i] > b2.lower[i]) ? lower[i] : b2.lower[i];
          min[i] = (upper[i] > b2.upper[i]) ? b2.upper[i] : upper[i];
        }
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      new DimensionalityError(1, "Dimensionality " +
                              "of Bounds argument does not match this Bounds object.");
      return null;
    }

    return new GBounds((float[])max.clone(), (float[])min.clone());
  }


  /** Returns 'true' if the GBounds are entirely within.
   *  @param b2 GBounds being checked
  */
  public boolean contains(GBounds b2) {
    int d = lower.length;
    try {
      for (int i=0; i<d; i++) {
        // Edges are inclusive, so two equal boxes each contain the other.
        if (!( (lower[i] <= b2.lower[i]) && (upper[i] >= b2.upper[i]) )) {
          return false;
        }
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      new DimensionalityError(1, "Dimensionality " +
                              "of Bounds argument does not match this Bounds object.");
      return false;
    }
    return true;
  }


  /** Returns 'true' if the Point is within the GBounds; includes Points on
   *  the edges of the GBounds.
   *  @param id Point being checked
  */
  public boolean contains(Point id) {
    return contains(id.getCoords());
  }

  /** Coordinate array version of contains(Point). */
  public boolean contains(float coords[]) {
    int d = lower.length;

    try {
      for (int i=0; i<d; i++) {
        // Points on an edge count as inside. Entries of coords past dim() are ignored.
        if ( (coords[i] < lower[i]) || (coords[i] > upper[i]) ) {
          return false;
        }
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      new DimensionalityError(1, "Argument array " +
                              "has too few dimensions.");
      return false;
    }

    return true;
  }


//  //////////////////////////
//  /////  OTHER STUFF   /////

  public String toString() {
    return toString("");
  }

  public String toString(String indent) {
    int d = lower.length;
    // The output reads like {GBounds: l=<1.0, 1.0>, u=<6.0, 6.0>}, with indent placed before it.
    StringBuffer result = new StringBuffer(indent + "{GBounds: l=<");
    int i;

    // The loop stops one short so the last value, appended after it, has no trailing comma. This
    // needs at least one dimension, because the append after the loop reads index 0 even when d is
    // 0.
    for (i=0; i<(d-1); i++) {
      result.append(lower[i] + ", ");
    }
    result.append(lower[i] + ">, u=<");

    for (i=0; i<(d-1); i++) {
      result.append(upper[i] + ", ");
    }
    result.append(upper[i] + ">}");
    return new String(result);
  }


  /**
   * Prints each result next to the expected text. Nothing is checked automatically, so the output
   * has to be read by eye.
   */
  public static void main(String[] args) {
    System.out.println("\n**********************\n***GBounds Tests***\n**********************");

    Point id1 = new Point(0.0);
    Point id2 = new Point(7.0);
    Point id3 = new Point(1.0, 1.0);
    Point id4 = new Point(6.0, 6.0);
    Point id5 = new Point(2.0, 3.0);
    Point id6 = new Point(0.0, 7.0);
    Point id7 = new Point(1.0, 2.0, 3.0);
    Point id8 = new Point(4.0, 1.0, 7.0);
    Point id9 = new Point(8.0, 1.0, 9.0);
    Point id10 = new Point(3.0);

    System.out.println("\n\n***GBounds Constructor Tests***");
    GBounds db1 = new GBounds(id1, id2);
    GBounds db2 = new GBounds(id3, id4);
    GBounds db3 = new GBounds(id5, id6);
    GBounds db4 = new GBounds(id7, id8);
    GBounds db5 = new GBounds(new Point(1.0, 1.0, 1.0), new Point(4.0, 5.0, 6.0));
    GBounds db6 = new GBounds(new Point(1.0, -1.0, 0.0), new Point(6.0, 5.0, 4.0));

    System.out.print(" 1D GBounds: Should be {(0),(7)}-->" + db1);
    System.out.print("\n 2D GBounds: Should be {(1,1),(6,6)}-->" + db2);
    System.out.print("\n 2D GBounds with coord swapping: Should be {(0,3),(2,7)}-->" + db3);
    System.out.print("\n 3D GBounds with coord swapping: Should be {(1,1,3),(4,2,7)}-->" + db4);


    // Various checks should be done with try/catch blocks and GBoundsError() exceptions...
    // possible to take an arbitrary float[] as an arg in constructor, in which case it needs to be checked if correct
    System.out.println();
    try { 
      GBounds foo = new GBounds(id1, id3);
System.out.println(" ***Error: A DimensionalityException should have been thrown due to mismatched constructor arguments.: " + foo);
    } catch (DimensionalityException d ) {
System.out.println(" DimensionalityException correctly thrown due to mismatched constructor arguments." );
    } 


    System.out.println("\n\n***Copy Tests***");
    GBounds theCopy = (GBounds) db1.clone();
    System.out.print(" 1D GBounds clone(): Should be {(0),(7)}-->" + theCopy);
    theCopy = (GBounds) db2.clone();
    System.out.print("\n 2D GBounds clone(): Should be {(1,1),(6,6)}-->" + theCopy);
    theCopy = (GBounds) db4.clone();
    System.out.print("\n 3D GBounds clone(): Should be {(1,1,3),(4,2,7)}-->" + theCopy);

    
    System.out.println("\n\n***getLower Tests***");
    Point temp = db1.getLower();
    System.out.print(" 1D GBounds getLower(): Should be (0)-->" + temp);
    temp = db2.getLower();
    System.out.print("\n 2D GBounds getLower(): Should be (1,1)}-->" + temp);
    temp = db4.getLower();
    System.out.print("\n 3D GBounds getLower(): Should be (1,1,3)-->" + temp);

    
    System.out.println("\n\n***getUpper Tests***");
    temp = db1.getUpper();
    System.out.print(" 1D GBounds getUpper(): Should be (7)-->" + temp);
    temp = db2.getUpper();
    System.out.print("\n 2D GBounds getUpper(): Should be (6,6)-->" + temp);
    temp = db4.getUpper();
    System.out.print("\n 3D GBounds getUpper(): Should be (4,2,7)-->" + temp);

    System.out.println("\n\n***dim Tests***");
    System.out.print(" 1D GBounds dim(): Should be 1-->" + db1.dim());
    System.out.print("\n 2D GBounds dim(): Should be 2-->" + db2.dim());
    System.out.print("\n 3D GBounds dim(): Should be 3-->" + db4.dim());

    
    System.out.println("\n\n***volume Tests***");
    System.out.print(" 1D GBounds volume(): Should be 8-->" + db1.volume());
    System.out.print("\n 2D GBounds volume(): Should be 36-->" + db2.volume());
    System.out.print("\n 3D GBounds volume(): Should be 40-->" + db4.volume());
  
    System.out.println("\n\n***getDimensions Tests***");
    System.out.print(" 1D GBounds getDimensions(): Should be (8)-->" + db1.getDimensions());
    System.out.print("\n 2D GBounds getDimensions(): Should be (6,6)-->" + db2.getDimensions());
    System.out.print("\n 3D GBounds getDimensions(): Should be (4,2,5)-->" + db4.getDimensions());
    
    
    System.out.println("\n\n***move Tests***");
    db1.move(id10);  // 1D
    System.out.print(" 1D GBounds move(): Should be {(3),(10)}-->" + db1);
    db3.move(id5);   // 2D
    System.out.print("\n 2D GBounds move(): Should be {(2,6),(4,10)}-->" + db3);
    db4.move(id9);   // 3D
    System.out.print("\n 3D GBounds move(): Should be {(9,2,12),(12,3,16)}-->" + db4);
    id8.negate();
    db4.move(id8);   // 3D Reverse offset
    System.out.print("\n 3D GBounds move() in negative direction: Should be {(5,1,5),(8,2,9)}-->" + db4);
    db4.move(id8);
    System.out.print("\n 3D GBounds move() in negative direction: Should be {(1,0,-2),(4,1,2)}-->" + db4);

    
    System.out.println("\n\n***moveTo Tests***");
    db1.move(id10);  // 1D
    System.out.print(" 1D GBounds move(): Should be {(6),(13)}-->" + db1);
    db3.move(id5);   // 2D
    System.out.print("\n 2D GBounds move(): Should be {(4,9),(6,13)}-->" + db3);
    db4.move(id9);   // 3D
    System.out.print("\n 3D GBounds move(): Should be {(9,1,7),(12,2,11)}-->" + db4);
    

    System.out.println("\n\n***BoundingVolume Tests***");
    db2.boundingVolume(db3);
    System.out.println(" 2D BoundingVolume Test: Should be {(1,1),(6,13)}-->" + db2);
    theCopy = (GBounds) db5.clone();
    theCopy.boundingVolume(db6);
    System.out.println(" 3D BoundingVolume Test: Should be {(1,-1,0),(6,5,6)}-->" + theCopy);


    System.out.println("\n\n***Intersection Tests***");
    System.out.println("Using public boolean intersection(GBounds b2)"); 
    db2 = db2.intersection(db3);   // 2D
    System.out.println(" 2D Intersection Test: Should be {(4,9),(6,13)}-->" + db2);
    theCopy = (GBounds) db2.clone();
    theCopy.move(new Point(10.0, 10.0));
    theCopy = theCopy.intersection(db2);  
    System.out.println(" 2D Intersection Test: Should be null-->" + theCopy);
    
    theCopy = (GBounds) db2.clone();
    theCopy.move(new Point(1.0, 2.0));
    theCopy = theCopy.intersection(db2);  
    System.out.println(" 2D Intersection Test: Should be {(5,11),(6,13)}-->" + theCopy);
    
    theCopy = (GBounds) db2.clone();
    theCopy.move(new Point(-1.0, -2.0));
    theCopy = theCopy.intersection(db2);  
    System.out.println(" 2D Intersection Test: Should be {(4,9),(5,11)}-->" + theCopy);
    
    theCopy = new GBounds(new Point(1.0,1.0), new Point(2.0,2.0));
    GBounds db7 = new GBounds(new Point(0.0,3.0), new Point(0.0,3.0));
    db7 = db7.intersection(theCopy);
    System.out.println(" 2D Intersection Test: Should be null-->" + db7);
    
    db7 = new GBounds(new Point(0.0,0.0), new Point(3.0,3.0));
    theCopy = theCopy.intersection(db7);  // should be the same as theCopy
    System.out.println(" 2D Intersection Test: Should be {(1,1),(2,2)}-->" + theCopy);

    theCopy = (GBounds) db6.clone();
    theCopy = theCopy.intersection(db5);   // 3D
    System.out.println(" 3D Intersection Test: Should be {(1,1,1),(4,5,4)}-->" + theCopy);

    
    System.out.println("Using GBounds intersection2(GBounds b2)");
    // These next 4 GBounds aren't being used in this test now -- they need to be 
    //  reinstantiated co-ordinate be copied back into them.  So just bring them in line
    //  with what is intended for the next test...
    db2 = new GBounds(new Point(4.0,9.0), new Point(6.0,13.0));  
    db3 = new GBounds(new Point(4.0,9.0), new Point(6.0,13.0));
    db5 = new GBounds(new Point(1.0, 1.0, 1.0), new Point(4.0, 5.0, 6.0));
    db6 = new GBounds(new Point(1.0, -1.0, 0.0), new Point(6.0, 5.0, 4.0));

    GBounds result = db2.intersection(db3);   // 2D
    System.out.println(" 2D Intersection Test: Should be {(4,9),(6,13)}-->" + result);
    theCopy = (GBounds) db2.clone();
    theCopy.move(new Point(10.0, 10.0));
    result = theCopy.intersection(db2);  
    System.out.println(" 2D Intersection Test: Should be null-->" + result);
    
    theCopy = (GBounds) db2.clone();
    theCopy.move(new Point(1.0, 2.0));
    result = theCopy.intersection(db2);  
    System.out.println(" 2D Intersection Test: Should be {(5,11),(6,13)}-->" + result);
    
    theCopy = (GBounds) db2.clone();
    theCopy.move(new Point(-1.0, -2.0));
    result = theCopy.intersection(db2);  
    System.out.println(" 2D Intersection Test: Should be {(4,9),(5,11)}-->" + result);
    
    theCopy = new GBounds(new Point(1.0,1.0), new Point(2.0,2.0));
    db7 = new GBounds(new Point(0.0,3.0), new Point(0.0,3.0));
    result = db7.intersection(theCopy);
    System.out.println(" 2D Intersection Test: Should be null-->" + result);
    
    db7 = new GBounds(new Point(0.0,0.0), new Point(3.0,3.0));
    result = theCopy.intersection(db7);  // should be the same as theCopy
    System.out.println(" 2D Intersection Test: Should be {(1,1),(2,2)}-->" + result);

    theCopy = (GBounds) db6.clone();
    result = theCopy.intersection(db5);   // 3D
    System.out.println(" 3D Intersection Test: Should be {(1,1,1),(4,5,4)}-->" + result);

    
    System.out.println("Using GBounds intersection3(GBounds b2, int max[], int min[])");
    float min2[] = new float[2];
    float max2[] = new float[2];
    db2 = new GBounds(new Point(4.0,9.0), new Point(6.0,13.0));  
    db3 = new GBounds(new Point(4.0,9.0), new Point(6.0,13.0));
    db5 = new GBounds(new Point(1.0, 1.0, 1.0), new Point(4.0, 5.0, 6.0));
    db6 = new GBounds(new Point(1.0, -1.0, 0.0), new Point(6.0, 5.0, 4.0));

    result = db2.intersection(db3, min2, max2);   // 2D
    System.out.println(" 2D Intersection Test: Should be {(4,9),(6,13)}-->" + result);
    theCopy = (GBounds) db2.clone();
    theCopy.move(new Point(10.0, 10.0));
    result = theCopy.intersection(db2, min2, max2);  
    System.out.println(" 2D Intersection Test: Should be null-->" + result);
    
    theCopy = (GBounds) db2.clone();
    theCopy.move(new Point(1.0, 2.0));
    result = theCopy.intersection(db2, min2, max2);  
    System.out.println(" 2D Intersection Test: Should be {(5,11),(6,13)}-->" + result);
    
    theCopy = (GBounds) db2.clone();
    theCopy.move(new Point(-1.0, -2.0));
    result = theCopy.intersection(db2, min2, max2);  
    System.out.println(" 2D Intersection Test: Should be {(4,9),(5,11)}-->" + result);
    
    theCopy = new GBounds(new Point(1.0,1.0), new Point(2.0,2.0));
    db7 = new GBounds(new Point(0.0,3.0), new Point(0.0,3.0));
    result = db7.intersection(theCopy, min2, max2);
    System.out.println(" 2D Intersection Test: Should be null-->" + result);
    
    db7 = new GBounds(new Point(0.0,0.0), new Point(3.0,3.0));
    result = theCopy.intersection(db7, min2, max2);  // should be the same as theCopy
    System.out.println(" 2D Intersection Test: Should be {(1,1),(2,2)}-->" + result);

    float min3[] = new float[3];
    float max3[] = new float[3];
    theCopy = (GBounds) db6.clone();
    result = theCopy.intersection(db5, min3, max3);   // 3D
    System.out.println(" 3D Intersection Test: Should be {(1,1,1),(4,5,4)}-->" + result);
    

    System.out.println();
    System.out.println("Speed Test:  intersection() vs. intersection2() vs. intersection3() [in 3D]");
    System.out.println(" With non-null intersection:");
    GBounds dst = new GBounds(new Point(1.0, 2.0, 3.0), new Point(10.0, 11.0, 12.0));
    GBounds src = new GBounds(new Point(4.0, 5.0, 6.0), new Point(12.0, 13.0, 14.0));
    // Requesting a collection before each timing run aims to keep garbage from earlier loops out
    // of the measured time.
    System.gc();

    long startTime = System.currentTimeMillis();   
    for (int i=0; i< 1000000; i++) {
      dst.intersects(src);
    }
    long stopTime = System.currentTimeMillis();  
    System.out.println("  Time for one Million intersects() calls: " + (stopTime - startTime) + " milliseconds.");
    System.gc();

    startTime = System.currentTimeMillis();   
    for (int i=0; i< 1000000; i++) {
      dst.intersection(src);
    }
    stopTime = System.currentTimeMillis();  
    System.out.println("  Time for one Million intersection(GBounds) calls:" + (stopTime - startTime) + " milliseconds.");
    System.gc();

    startTime = System.currentTimeMillis();   
    for (int i=0; i< 1000000; i++) {
      // min3 and max3 are reused on every call, so each call allocates only the result GBounds and
      // its two cloned arrays.
      dst.intersection(src, min3, max3);
    }
    stopTime = System.currentTimeMillis();  
    System.out.println("  Time for one Million intersection(GBounds, int[], int[]) calls:" + (stopTime - startTime) + " milliseconds.");

    System.out.println(" With null intersection:");
    dst = new GBounds(new Point(1.0, 2.0, 3.0), new Point(10.0, 11.0, 12.0));
    src = new GBounds(new Point(9.0, 12.0, 11.0), new Point(15.0, 16.0, 17.0));
    System.gc();

    startTime = System.currentTimeMillis();   
    for (int i=0; i< 1000000; i++) {
      dst.intersects(src);
    }
    stopTime = System.currentTimeMillis();  
    System.out.println("  Time for one Million intersects() calls: " + (stopTime - startTime) + " milliseconds.");
    System.gc();

    startTime = System.currentTimeMillis();   
    for (int i=0; i< 1000000; i++) {
      dst.intersection(src);
    }
    stopTime = System.currentTimeMillis();  
    System.out.println("  Time for one Million intersection(GBounds) calls:" + (stopTime - startTime) + " milliseconds.");
    System.gc();

    startTime = System.currentTimeMillis();   
    for (int i=0; i< 1000000; i++) {
      dst.intersection(src, min3, max3);
    }
    stopTime = System.currentTimeMillis();  
    System.out.println("  Time for one Million intersection(GBounds, int[], int[]) calls:" + (stopTime - startTime) + " milliseconds.");
    System.gc();


    System.out.println();
    System.out.println("Speed Test:  assign() vs. copy()");
    dst = new GBounds(new Point(1.0, 2.0, 3.0), new Point(10.0, 11.0, 12.0));
    src = new GBounds(new Point(4.0, 5.0, 6.0), new Point(12.0, 13.0, 14.0));
    
    startTime = System.currentTimeMillis();   
    for (int i=0; i< 1000000; i++) {
      dst = src.copy();
    }
    stopTime = System.currentTimeMillis();  
    System.out.println("Time for one Million copies: " + (stopTime - startTime) + " milliseconds.");

    startTime = System.currentTimeMillis();   
    for (int i=0; i< 1000000; i++) {
      // Only references are copied, so after the first iteration dst shares src's arrays.
      dst.assign(src);
    }
    stopTime = System.currentTimeMillis();
    System.out.println("Time for one Million assigns: " + (stopTime - startTime) + " milliseconds.");


  }



}
