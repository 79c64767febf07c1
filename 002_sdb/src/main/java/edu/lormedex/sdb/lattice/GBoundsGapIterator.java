package edu.lormedex.sdb.lattice;

import edu.lormedex.sdb.common.Globals;
import edu.lormedex.sdb.common.IllegalArgumentError;
import edu.lormedex.sdb.common.SDBError;
import edu.lormedex.sdb.common.SDBIterator;
import edu.lormedex.sdb.datasource.AxisOrdering;

/**
 * Iterator for the blocked scheme with gaps between the blocks.
 */
public class GBoundsGapIterator extends GBoundsIterator 
implements Cloneable, SDBIterator {

  /** order in which axes will be assigned boundaries */
  private AxisOrdering ordering;

  /** 
   * Indicates whether the iterator has more items to be
   * traversed.
   */
  private boolean valid = false; 

  /** shape along all axes */
  private float[] shape;

  /** partitioning steps along all axes */
  private float[] steps;
  
  /** starting point along all axes */
  private float[] start;
  
  /** upper bounds */
  private float[] ubounds;
  
  /** lower bounds */
  private float[] lbounds;

  /** partition indices along all axes */
  private int[] partitionIndex;
  /** upper partition index bounds */
  private int[] pUBounds;

  /**
   * Creates a new GBoundsGapIterator.
   *
   * @param space  the space dimensions to be iterated over, interpreted as
   *                global index space bounds
   * @param shape  the shape of the partitions to be iterated over
   * @param gaps   the gap between partitions along each axis
   */
  public GBoundsGapIterator(GBounds space, float[] shape, float[] gaps) {
    // The base constructor runs first and fills its own private ordering, shape, bounds and index
    // fields. This class keeps separate fields with the same names. Only lower and upper,
    // inherited from GBounds, are shared.
    super(space, shape);
    ordering = new AxisOrdering(space.dim());
    // setupAndCheck must come before init. init writes into start and pUBounds and divides by
    // steps, and all three are allocated there.
    setupAndCheck(shape, gaps);
    // init(GBounds) does not call init(), so valid stays false and no block is placed until init()
    // is called.
    init(space);
  }
  
  /**
   * Creates a new GBoundsGapIterator.
   *
   * @param space  the space dimensions to be iterated over, interpreted as
   *                global index space bounds
   * @param shape  the shape of the partitions to be iterated over
   * @param gaps   the gap between partitions along each axis
   * @param ordering  order in which axes are to be iterated
   */
  public GBoundsGapIterator(GBounds space, float[] shape, float[] gaps,
      AxisOrdering ordering) {
    super(space, shape);
    this.ordering = ordering.copy();
    setupAndCheck(shape, gaps);
    init(space);
  }

  public GBoundsGapIterator(GBounds space, Point start, float[] shape, float[] gaps) {
    super(space, shape);
    ordering = new AxisOrdering(dim());
    setupAndCheck(shape, gaps);
    // This init ends by calling init(), so an iterator given a start point is valid at once.
    init(space, start);
  }

  /**
   * Creates a new GBoundsGapIterator.
   *
   * @param space         the space dimensions to be iterated over, interpreted
   *                       as global index space bounds
   * @param start         the starting point for the partitioning
   * @param shape         the shape of the partitions to be iterated over
   * @param gaps          the gap between partitions along each axis
   * @param ordering      order in which axes are to be iterated
   */
  public GBoundsGapIterator(GBounds space, Point start, float[] shape, float[] gaps,
      AxisOrdering ordering) {
    super(space, shape);
    this.ordering = ordering.copy();
    setupAndCheck(shape, gaps);
    init(space, start);
  }

  /**
   * Initialize the class with the provided approved bounds.
   */
  private final void setupAndCheck(float[] shape, float[] gaps) {
    // get number of dimesnions
    int d = dim();
    // create space for instance variables
    this.shape = new float[d];
    steps = new float[d];
    start = new float[d];
    partitionIndex = new int[d];
    pUBounds = new int[d];

    int i;

    for (i = 0; i < d; i++)  {
      if(shape[i] <= 0.0)
        new IllegalArgumentError(0, "Shape dimensions must be > 0.");
      this.shape[i] = shape[i];
    }

    for (i = 0; i < d; i++)  {
      // A step is one block plus its gap, so a negative gap makes blocks overlap as long as the
      // step stays above zero. Example: shape 4 and gap 2 give step 6, with blocks starting at 0,
      // 6 and 12.
      steps[i] = this.shape[i] + gaps[i];
      if (steps[i] <= 0.0)
        new IllegalArgumentError(0, "A value in the gap array is too large.");
    }
  }
  
  private void init(GBounds bounds) {
    ubounds = (float[])bounds.upper.clone();
    lbounds = (float[])bounds.lower.clone();
    int d = lower.length;
    float[] spaceDimensions = bounds.getDimensions(new float[d]);
    for (int i = 0; i < d; i++) {
      start[i] = lbounds[i];
      // Rounded up so that a partial last block is included, as with a start point. Example:
      // extent 20 and step 6 give ceil(3.33) - 1 = 3, so blocks start at 0, 6, 12 and 18.
      pUBounds[i] = (int) Math.ceil(spaceDimensions[i] / steps[i]) - 1;
    }
  }

  private void init(GBounds bounds, Point start) {
    ubounds = (float[])bounds.upper.clone();
    lbounds = (float[])bounds.lower.clone();
    int d = lower.length;
    float[] spaceDimensions = bounds.getDimensions(new float[d]);
    float[] startCoords = start.getCoords();
    for (int i = 0; i < d; i++) {
      if (startCoords[i] >= lbounds[i]) {
        // Aligns the grid so that one block starts at startCoords, then moves it back to the last
        // grid point at or below lbounds. Example: lbounds 0, start 4 and step 6 give -2, so blocks
        // start at -2, 4 and 10. An offset that is a whole multiple of the step lands on lbounds,
        // for example 0 for start 6.
        this.start[i] = lbounds[i] - ((steps[i] -
            ((startCoords[i] - lbounds[i]) % steps[i])) % steps[i]);
      }
      else {
        // The start lies below the space, so step forward to the last grid point at or below
        // lbounds. Example: lbounds 0, start -8 and step 6 give 0 - 2 = -2.
        this.start[i] = lbounds[i] - (lbounds[i] - startCoords[i]) % steps[i];
      }
      // Covers the extent plus the overhang before lbounds, rounded up so that a partial last
      // block is included. Example: extent 20, overhang 2 and step 6 give ceil(22/6) - 1 = 3, with
      // blocks at -2, 4, 10 and 16.
      pUBounds[i] = (int) Math.ceil((spaceDimensions[i] + (lbounds[i] -
          this.start[i])) / steps[i]) - 1;
    }
    init();
  }
  
  /**
   * Initialize the array bounds to start at the origin.
   */
  public void init() {
    // Places lower and upper on the first block, clamped to the space, and restarts every
    // partition index at 0.
    int d = lower.length;
    for(int i=0; i<d; i++) {
      lower[i] = start[i];
      upper[i] = start[i] + shape[i];
      // don't leave interior space
      lower[i] = lower[i] >= lbounds[i] ? lower[i] : lbounds[i];
      upper[i] = upper[i] <= ubounds[i] ? upper[i] : ubounds[i];
      partitionIndex[i] = 0;
    }
    valid = true;
  }
  
  public final Point getSteps() {
    return new Point(steps);
  }
  
  /**
   * Returns the live array, so writing into it moves later blocks.
   */
  final float[] getStepsArray() {
    return steps;
  }
  
  /**
   * Reset the specified array axis to lower bound.
   *
   * @param axisNumber  the axis to be reset
   */
  private void resetAxis(int axisNumber) {
    partitionIndex[axisNumber] = 0;
  }

  /**
   * Increment the specified array axis, if in bounds.
   * @param axisNumber  the axis to be incremented
   * @return  true           when the increment was in bounds
   * @return  false          otherwise
   */
  private boolean incrementAxis(int axisNumber) {
    // if increment is in bounds
    if (partitionIndex[axisNumber] >= pUBounds[axisNumber]) return false;
    else {
      partitionIndex[axisNumber] += 1;
      return true;
    }
  }

  /**
   * Copy the current partition indices into the bounds of this
   * <code>GBounds</code>.
   */
  private final void copyToGBounds(int lastChangedAxisIndex) {
    // Rewrites only the axes that next() touched in this call: those reset to 0 and the one
    // advanced. All other axes keep their bounds.
    for (int i = 0; i <= lastChangedAxisIndex; i++) {
      int axis = ordering.getAxis(lower.length - i - 1);
      // Each block's position is computed from its index, which leaves the gap between blocks.
      // Clamping to the space comes after.
      lower[axis] = start[axis] + (partitionIndex[axis] * steps[axis]);
      upper[axis] = lower[axis] + shape[axis];
      lower[axis] = lower[axis] >= lbounds[axis] ? lower[axis] : lbounds[axis];
      upper[axis] = upper[axis] <= ubounds[axis] ? upper[axis] : ubounds[axis];
    }
  }

  /**
   * @return  true           when the bounds are valid
   * @return  false          otherwise
   */
  public boolean valid() {
    return(valid);
  }

  /**
   * Increments the lower and upper coordinates defining the current
   * tile region.
   *
   * @return  true if this is a legal coordinate advance.
   * @return  false if one or more coordinates exceeds maximum
   * defined in ubounds.
   */
  public boolean next() {
    int axis = 0;
    int d = lower.length;
    if (!valid) return false;
    int i = 0;
    // Odometer order, where i = 0 is the least significant axis in the ordering. An axis at its
    // last index resets to 0 and carries to the next axis. Only a carry out of the most
    // significant axis ends the walk.
    for(i=0; i<d; i++) {
      axis = ordering.getAxis(d-i-1);
      if (!incrementAxis(axis)) {
        // this executes if we were out of bounds
        if (i == d-1) {
          // exit, we're done
          valid = false;
          return false;
        }
        else {
          resetAxis(axis);
          continue;
        }
      }
      else {
        copyToGBounds(i);
        return true;
      }
    }
    // Reached only when there are no axes, because the loop returns on its last pass.
    // copyToGBounds(-1) writes nothing.
    valid = false;
    copyToGBounds(i-1);
    return false;
  }



  /**
   * Set the iterator to its end point.
   */
  public void end() {
    new SDBError(0,
        "Not implemented");
  }

  /**
   * Copy the current iterator value into a new GBound.
   */
  public GBounds copyBounds() {
    return new GBounds((float[])lower.clone(), (float[])upper.clone());
  }

  /**
   * Make a replica of <code>this</code>.
   */
  public Object clone() {
    int d = lower.length;
    GBounds space = new GBounds((float[])lbounds.clone(),
	                             (float[])ubounds.clone());
    // the constructor expects gaps, not steps
    float[] gaps = new float[d];
    for(int i=0; i<d; i++) {
      gaps[i] = steps[i] - shape[i];
    }
    // The copy takes over this iterator's ordering, start, partition indices and index bounds,
    // along with valid and the current lower and upper.
    GBoundsGapIterator cpy = new GBoundsGapIterator(space, shape, gaps);
    cpy.ordering = ordering.copy();
    System.arraycopy(start, 0, cpy.start, 0, d);
    System.arraycopy(pUBounds, 0, cpy.pUBounds, 0, d);
    System.arraycopy(partitionIndex, 0, cpy.partitionIndex, 0, d);
    cpy.valid = valid;
    for(int i=0; i<d; i++) {
      cpy.lower[i] = lower[i];
      cpy.upper[i] = upper[i];
    }
    return(cpy);
  }

  /**
   * Convert to string representation.
   */
  public String toString() {
    return(toString(""));
  }

  /**
   * Convert to string representation.
   * @param  indent  additional indent space when printing 
   */
  public String toString(String indent) {
    String indent2 = indent + Globals.toStringIndent;
    StringBuffer result =
      new StringBuffer(indent + "{ GBoundsGapIterator:\n");
    result.append(indent2 + "valid=" + valid + "\n");
    result.append(indent2 + "Iterator value is: ");
    // super.toString nests the base iterator's own fields, which are separate from the ones
    // printed below.
    result.append(super.toString("") + "\n");
    result.append(indent2 + "Iterator Bounds are:");
    result.append(new GBounds(new Point(lbounds), new Point(ubounds))+"\n");
    result.append(indent2 + "Iterator Shape is: ");
    result.append(new Point(shape) + "\n");
    result.append(indent2 + "Iterator Steps are: ");
    result.append(new Point(steps) + "\n");
    result.append(indent + "}");
    return(new String(result));
  }

  public static void main(String[] args) {
  }
}
