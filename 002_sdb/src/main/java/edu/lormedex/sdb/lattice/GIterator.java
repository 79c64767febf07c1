package edu.lormedex.sdb.lattice;

import edu.lormedex.sdb.common.BoundsError;
import edu.lormedex.sdb.common.DimensionalityError;
import edu.lormedex.sdb.datasource.AxisOrdering;

/**
 * The basic generalized array iterator.
 */
public class GIterator extends Point implements Cloneable {

  /** order in which axes will be assigned coordinates */
  private AxisOrdering ordering;

  /** 
   * Indicates whether the set of pnts currently held by
   * this iterator is valid.
   */
  private boolean valid = false; 

  /** steps along all axes */
  private float[] steps;

  /** total number of dimensions */
  private int dim;

  /** upper bounds */
  private float[] ubounds;
  
  /** lower bounds */
  private float[] lbounds;

  /**
   * Creates a new <code>Iterator</code> to run over the given bounds
   * in row major order.
   * @param bound  the bounds to be covered that define the general shape
   */
  public GIterator(GBounds bound) {
    int d = bound.dim();
    dim = d;
    ordering = new AxisOrdering(d);
    axes = new float[d];
    steps = new float[d];
    for(int i=0; i<d; i++) {
      // Every axis defaults to a unit step.
      steps[i] = 1;
    }
    init(bound);
  }

  /**
   * Creates a new <code>Iterator</code> to run over the given bounds
   * in arbitrary axis order.
   */
  public GIterator(GBounds bound, AxisOrdering ord) {
    int d = bound.dim();
    dim = d;
    ordering = ord.copy();
    axes = new float[d];
    steps = new float[d];
    for(int i=0; i<d; i++) {
      steps[i] = 1;
    }
    init(bound);
  }

  /**
   * Creates a new <code>Iterator</code> to run over the given bounds
   * in row major order.
   * @param bound  the bounds to be covered that define the general shape
   */
  public GIterator(GBounds bound, float[] steps) {
    dim = bound.dim();
    ordering = new AxisOrdering(dim);
    axes = new float[dim];
    // Copied so that the caller's array stays separate.
    this.steps = (float[])steps.clone();
    init(bound);
  }

  /**
   * Creates a new <code>Iterator</code> to run over the given bounds
   * in arbitrary axis order.
   */
  public GIterator(GBounds bound, AxisOrdering ord, float[] steps) {
    dim = bound.dim();
    // The ordering is shared with the caller, not copied as in the other constructors, so later
    // changes to it change this walk.
    ordering = ord;
    axes = new float[dim];
    this.steps = (float[])steps.clone();
    init(bound);
  }

  /**
   * Returns a copy of the current iterator value.
   */
  public Point copyID() {
    return new Point(axes);
  }

  /** Clone this Iterator. */
  public Object clone() {
    GBounds db = new GBounds(new Point(lbounds), new Point(ubounds));
    // Built with unit steps at the lower corner. Steps, coordinates and valid are then overwritten
    // from this iterator.
    GIterator cpy = new GIterator(db, ordering);
    float axes[] = new float[this.axes.length];
    for(int i=0; i<this.axes.length; i++) {
      axes[i] = this.axes[i];
    }
    cpy.axes = axes;
    cpy.steps = (float[])steps.clone();
    cpy.valid = valid;
    return(cpy);
  }

  /** Convert to string representation. */
  public String toString() {
    return(toString(""));
  }

  /** Convert to string representation.  */
  public String toString(String indent) {
    String s = new String(indent + "<GIterator: " + axes[0]);
    for(int i=1; i< axes.length; i++) {
      s += "," + axes[i];
    }
    s += ">";
    return(s);
  }

  /**
   * Change the bounds of the iterator.  It will restart at
   * the lower bounds of the new set.
   * @param bound  the bounds of the new component space
   */
  public void setBounds(GBounds bound) {
    init(bound);
  }

  /** 
   * Initialize the array bounds to start at the lower bounds.
   */
  private void init(GBounds bounds) {
    // Bounds are copied axis by axis, and the point starts at the lower corner.
    ubounds = new float[dim];
    lbounds = new float[dim];
    for(int i=0; i<dim; i++) {
      ubounds[i] = bounds.getUpper().getCoord(i);
      lbounds[i] = bounds.getLower().getCoord(i);
      axes[i] = lbounds[i];
    }
    valid = true;
  }

  /** 
   * Initialize the array bounds to start at the lower bounds.
   */
  public void init() {
    for(int i=0; i<dim; i++) {
      axes[i] = lbounds[i];
    }
    valid = true;
  }

  /**
   * Reset the specified array axis to lower bound.
   * @param axisNumber  the axis to be reset
   */
  private void resetAxis(int axisNumber) {
    setCoord(axisNumber, lbounds[axisNumber]);
  }

  /**
   * Get the coordinate of the specified axis.
   * @param  axisNumber          0-based axis for which the coordinate must
   *                             be returned
   * @return                     the <code>axisNumber</code> coordinate of the
   *                             point
   */
  public float getCoord(int axisNumber) {
    // An axis outside 0..dim-1 reads as 0.
    if(axisNumber<0 || axisNumber >= dim) {
      new DimensionalityError(0,
			      "Argument specifies non-existing axis.");
      return 0;
    }
    return(axes[axisNumber]);
  }

  /**
   * Conditionally advance the specified array axis.
   * If the advance is valid, set it on success and return true.
   * If invalid, leave alone and return false.
   * @param axisNumber  the axis to be advanced
   * @param value       the new value to which it is be advanced
   * @return  true           when the value is within bounds
   * @return  false          when the value is not
   */
  private boolean incAxis(int axisNumber, float value) {
    // if increment is in bounds
    if (ubounds[axisNumber] < value || lbounds[axisNumber] > value) {
	// Both bounds are inclusive. With lower 0, upper 4 and step 1 the axis takes 0 to 4, five
	// values. With step 1.5 it takes 0, 1.5 and 3, never 4.
	return(false);
    }
    else {
      axes[axisNumber] = value;
      return(true);
    }
  }

  /** 
   * Set the coordinate of the specified axis.
   *
   * @param axisNumber           the number of the axis to be set (0-based)
   * @param value                the desired new value for that coordinate
   */
  public void setCoord(int axisNumber, float value) {
    if(lbounds[axisNumber] > value || ubounds[axisNumber] < value) {
      new BoundsError(1, 
		      "Argument is out of bounds.");
      return;
    }
    axes[axisNumber] = value;
  }

  /**
   * @return  true           when the bounds are valid
   * @return  false          otherwise
   */
  public boolean valid() {
    return(valid);
  }

  /**
   * Advances the iterator to the next point.
   * @return  true if this is a legal coordinate advance.
   * @return  false if one or more coordinates exceeds maximum
   * defined in ubounds.
   */
  public boolean next() {
    int i = 0;
    int axis = 0;
    float value=0;
    if (!valid) return(false);
    // Odometer order, where i = 0 is the least significant axis. An axis that would leave its
    // bounds resets to lbounds and carries.
    for(i=0; i<dim; i++) {
      axis = ordering.getAxis(dim-i-1);
      value = getCoord(axis)+steps[axis];
      if (!incAxis(axis, value)) {
	// this executes if value was out of bounds already
	if (i == dim-1) {
	  // this block is only reached if we're done
	  valid = false;
	  // After the last point the coordinates are held at ubounds, and further next() calls return
	  // false without moving.
	  for(int j=0; j<dim; j++) {
	    axes[j] = ubounds[j]; // set back to max
	  }
	  return(false);
	}
	else {
	  resetAxis(axis);
	  continue;
	}
      }
      else {
	return(true);
      }
    }
    // Reached only when dim is 0.
    return(false);
  }

  /**
   * @return true if there is a next iterator value within
   * the bounds.
   */
  public boolean hasMoreElements() {
    boolean equal = true;
    // Starts at 1 to skip the least significant axis. When no other axis can take another step
    // within ubounds and one more step on that axis overshoots, the walk is on its last point.
    for(int i=1; i<dim(); i++) {
      int axis = ordering.getAxis(dim()-i-1);
      if (getCoord(axis)+steps[axis] <= ubounds[axis]) {
	equal = false;
	break;
      }
    }
    int axis0 = ordering.getAxis(dim()-1);
    if (equal && getCoord(axis0)+steps[axis0] > ubounds[axis0]) {
      return(false);
    }
    // Also returns false when the current point lies outside the bounds.
    for(int i=0; i<dim; i++) {
      if(getCoord(i) > ubounds[i] || getCoord(i) < lbounds[i]) {
	return(false);
      }
    }
    return(true);
  }

  /** 
   * @return true if this Iterator's coordinates are
   * within the GBounds. Only tests that this iterator
   * is between the lower and upper bounds, not
   * whether it is actually traversing blocks in the space. 
   */
  public boolean containedBy(GBounds db) {
    Point id0 = db.getLower();
    Point id1 = db.getUpper();
    // An invalid iterator is never contained.
    return valid && id0.lessThanOrEqual(this) && id1.greaterThanOrEqual(this);
  }

  /** Main test program. */
  public static void main(String[] args)
  {
    Point lower1 = new Point(0.0, 0.0);
    Point upper1 = new Point(4.0, 3.0);
    int dsorderingarray[] = { 0 , 1 };
    AxisOrdering dsordering = new AxisOrdering(dsorderingarray);
    GBounds GBounds1 = new GBounds(lower1, upper1);
    float[]steps ={1,1};
    GIterator iter1 = new GIterator(GBounds1, dsordering, steps);
    // A 4 by 3 space with unit steps has 5 × 4 = 20 points. The remaining calls print the point
    // held at (4, 3).
    for(int i=0; i<30 ; i++) {
  	  System.out.println(iter1+"  ");
  	  iter1.next();
    }
   System.out.println( "end");    
  }
}
