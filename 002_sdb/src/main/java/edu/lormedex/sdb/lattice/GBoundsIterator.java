package edu.lormedex.sdb.lattice;

import edu.lormedex.sdb.common.Globals;
import edu.lormedex.sdb.common.IllegalArgumentError;
import edu.lormedex.sdb.common.SDBError;
import edu.lormedex.sdb.common.SDBIterator;
import edu.lormedex.sdb.datasource.AxisOrdering;
import edu.lormedex.sdb.datasource.IndexSpaceID;

/**
 * Tile partitioner class.
 */
public class GBoundsIterator extends GBounds 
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
   * Creates a new GBoundsIterator.
   *
   * @param space  the space dimensions to be iterated over, interpreted as
   *                global index space bounds
   * @param shape  the shape of the partitions to be iterated over
   */
  public GBoundsIterator(GBounds space, float[] shape) {
    // Creates a GBounds of the same dimension, whose lower and upper hold the current tile.
    super(space.dim());
    ordering = new AxisOrdering(dim());
    setupAndCheck(shape);
    // init(GBounds) does not call init(), so valid stays false until init() is called, as main
    // does before its loop.
    init(space);
  }
  
  /**
   * Creates a new GBoundsIterator.
   *
   * @param space  the space dimensions to be iterated over, interpreted as
   *                global index space bounds
   * @param dimensions  the number of partitions along each axis
   */
  public GBoundsIterator(GBounds space, IndexSpaceID dimensions){
	super(space.dim());
	int d = space.dim();
	ordering = new AxisOrdering(d);
	// This path ends in init(), so the iterator is valid at once.
	setupAndCheck(space, dimensions.getCoords(new int[d]));
  }
  
  /**
   * Creates a new GBoundsIterator.
   *
   * @param space  the space dimensions to be iterated over, interpreted as
   *                global index space bounds
   * @param dimensions  the number of partitions along each axis
   */
  public GBoundsIterator(GBounds space, int[] dimensions){
	super(space.dim());
	int d = space.dim();
	ordering = new AxisOrdering(d);
	// Cloned because setupAndCheck keeps this array as pUBounds and decrements it in place.
	setupAndCheck(space, dimensions.clone());
  }

  /**
   * Creates a new GBoundsIterator.
   *
   * @param space  the space dimensions to be iterated over, interpreted as
   *                global index space bounds
   * @param shape  the shape of the partitions to be iterated over
   * @param ordering  order in which axes are to be iterated
   */
  public GBoundsIterator(GBounds space, float[] shape, AxisOrdering ordering) {
    super(space.dim());
    this.ordering = ordering.copy();
    setupAndCheck(shape);
    init(space);
  }

  /**
   * Creates a new GBoundsIterator.
   * 
   * @param space the space dimensions to be iterated over, interpreted as
   *          global index space bounds
   * @param start the starting point for the partitioning
   * @param shape the shape of the partitions to be iterated over
   */
  public GBoundsIterator(GBounds space, Point start, float[] shape) {
    super(space.dim());
    ordering = new AxisOrdering(dim());
    setupAndCheck(shape);
    init(space, start);
  }

  /**
   * Creates a new GBoundsIterator.
   * 
   * @param space the space dimensions to be iterated over, interpreted as
   *          global index space bounds
   * @param start the starting point for the partitioning
   * @param shape the shape of the partitions to be iterated over
   * @param ordering order in which axes are to be iterated
   */
  public GBoundsIterator(GBounds space, Point start, float[] shape,
                          AxisOrdering ordering) {
    super(space.dim());
    this.ordering = ordering.copy();
    setupAndCheck(shape);
    init(space, start);
  }

  /**
   * Initialize the class with the provided approved bounds.
   */
  private final void setupAndCheck(float[] shape) {
    // get number of dimesnions
    int d = dim();
    // create space for instance variables
    this.shape = new float[d];
    start = new float[d];
    partitionIndex = new int[d];
    pUBounds = new int[d];

    for (int i = 0; i < d; i++)  {
      if(shape[i] <= 0.0)
        new IllegalArgumentError(0, "Shape dimensions must be > 0.");
      this.shape[i] = shape[i];
    }
  }
  
  /**
   * Initialize the class with the provided amount of dimensions.
   */
  private final void setupAndCheck(GBounds bounds, int[] dimensions){
    // get the dimension of the GBounds
    int d = bounds.dim();
    
    // create space for instance variables and assign values
    pUBounds = dimensions;
    ubounds = (float[])bounds.upper.clone();
    lbounds = (float[])bounds.lower.clone();
    shape = new float[d];
    start = new float[d];
    partitionIndex = new int[d];
    
    for (int i = 0; i < d; i++){	
      // Makes equal tiles by count. Example: 0 to 8 in 7 parts gives shape 8/7, about 1.143, with
      // last index 6.
      shape[i] = (ubounds[i] - lbounds[i]) / dimensions[i];
        pUBounds[i]--;
        start[i] = lbounds[i];
    }
    init();
  }
  
  /**
   * Initialize starting array bounds to origin.
   */
  private void init(GBounds bounds) {
    ubounds = (float[])bounds.upper.clone();
    lbounds = (float[])bounds.lower.clone();
    int d = lower.length;
    float[] spaceDimensions = bounds.getDimensions(new float[d]);
    for (int i = 0; i < d; i++) {
      start[i] = lbounds[i];
      // Counts partial tiles too, so the remainder gets its own tile, clamped to ubounds. Example:
      // extent 8 and shape 3 give indices 0 to 2, with tiles [0,3], [3,6] and [6,8].
      pUBounds[i] = (int) Math.ceil(spaceDimensions[i] / shape[i]) - 1;
    }
  }

  private void init(GBounds bounds, Point start) {
    ubounds = (float[])bounds.upper.clone();
    lbounds = (float[])bounds.lower.clone();
    int d = lower.length;
    float[] spaceDimensions = bounds.getDimensions(new float[d]);
    float[] startCoords = start.getCoords();
    for (int i = 0; i < d; i++) {
      // The test is strict, so a start equal to lbounds takes the other branch and keeps start at
      // lbounds. Above it, lbounds 0, start 4 and shape 3 give -2, with tiles at -2, 1 and 4.
      if (startCoords[i] > lbounds[i]) {
        this.start[i] = lbounds[i] - ((shape[i] -
          ((startCoords[i] - lbounds[i]) % shape[i])) % shape[i]);
      }
      else {
        this.start[i] = lbounds[i] - (lbounds[i] - startCoords[i]) % shape[i];
      }
      // Covers the extent plus the overhang before lbounds. Example: extent 8, start -2 and shape
      // 3 give ceil(10/3) - 1 = 3, yielding tiles [0,1], [1,4], [4,7] and [7,8] after clamping and
      // stretching.
      pUBounds[i] = (int) Math.ceil((spaceDimensions[i] + (lbounds[i] -
          this.start[i])) / shape[i]) - 1;
    }
    init();
  }
  
  /**
   * Change the bounds of the tile partitioner.
   * @param space the bounds of the partition space.
   * @param startCoords the starting point for the partitioning
   * @param shape  the shape of the partitions to be iterated over
   */
  final void set(GBounds space, float[] startCoords, float[] shape){
	// Arrays are reused in place. If space or the arguments have more axes than this iterator, an
	// index goes out of range and the catch rebuilds everything at the new size, replacing any
	// fields written before the failure.
	try {
	  // get the dimension of the GBounds
	  int d = space.dim();
	
	  for (int i = 0; i < d; i++){
     	this.shape[i] = shape[i];
    	lbounds[i] = space.lower[i];
    	ubounds[i] = space.upper[i];
    	float spaceDimension = space.getDimension(i);
    	if (startCoords[i] > lbounds[i]) {
    	  start[i] = lbounds[i] - ((this.shape[i] -
              ((startCoords[i] - lbounds[i]) % this.shape[i])) % this.shape[i]);
        }
        else {
          start[i] = lbounds[i] - (lbounds[i] - startCoords[i]) % this.shape[i];
        }
        pUBounds[i] = (int) Math.ceil((spaceDimension + (lbounds[i] -
            start[i])) / this.shape[i]) - 1;
 	 }
	  init();
	} catch (Exception e) {
	  // else create space for instance variables
	  int d = space.dim();
	  // New lower and upper arrays are made at the new dimension, and the ordering goes back to
	  // the default.
	  lower = new float[d];
	  upper = new float[d];
	  ordering = new AxisOrdering(d);
	  setupAndCheck(shape);
	  init(space, new Point(startCoords));
	  new IllegalArgumentError(1, "One or more of the "+ 
		    "arguments had too large a dimensionality for this " + 
		    "iterator.");
	}
  }
  /**
   * Initialize the array bounds to start at the origin.
   */
  public void init() {
    // The first tile starts at start, clamped to the space, and all indices restart at 0.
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
  
  /**
   * Query the axis ordering.
   * Note that the array returned is the actual object
   * used by this class, not a clone or a copy.
   *
   * @return ordering  the axis ordering
   */
  public final AxisOrdering getAxisOrdering() {
    return ordering;
  }
  
  /**
   * Query the axis length.
   * @param axis  The specified axis.
   *  
   * @return  The length of the axis.
   */
  public final float getAxisLength(int axis){
	// An axis outside the arrays yields -1 instead of a length.
	try {
	  return(ubounds[axis] - lbounds[axis]);
	} catch (ArrayIndexOutOfBoundsException e){
	  new IllegalArgumentError(1,"Argument specifies an illegal axis.");
	  return(-1);
	}
  }
  
  /**
   * Query the axis lengths.
   *
   * @return axisLengths  the axis lengths
   */
  public final float[] getAxisLengthArray(){
	int d = lbounds.length;
	float[] axisLengths = new float[d];
	for(int i=0; i < d; i++){
	  axisLengths[i] = ubounds[i] - lbounds[i];
	}
	return(axisLengths);
  }
  
  /**
   * Query the block shape.
   *
   * @return volume  the (0-based) block shape (unmodifiable)
   */
  public final Point getBlockShape() {
    return(new Point(shape));
  }
 
  /**
   * Returns the live shape array.
   */
  final float[] getBlockShapeArray() {
    return(shape);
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
    if (partitionIndex[axisNumber] >= pUBounds[axisNumber]) return(false);
    else {
      partitionIndex[axisNumber]++;
      return(true);
    }
  }

  /**
   * Copy the current partition indices into the bounds of this
   * <code>GBounds</code>.
   */
  private final void copyToGBounds(int lastChangedAxisIndex) {
	int d = lower.length;  
    for (int i = 0; i <= lastChangedAxisIndex; i++) {
      int axis = ordering.getAxis(d - i - 1);
      // Tiles abut: a later tile begins at the previous tile's upper, which holds because next()
      // moves an index by exactly one. Its upper is recomputed from start, except at the last
      // index, where it reaches ubounds.
      if (partitionIndex[axis] != 0) {
    	lower[axis] = upper[axis];
    	upper[axis] = start[axis] + ((partitionIndex[axis]+1) * shape[axis]);
    	upper[axis] = partitionIndex[axis] != pUBounds[axis] ? 
    				  upper[axis] : ubounds[axis];
      }
      else {
    	// Index 0 follows a reset, so the tile restarts at lbounds.
    	lower[axis] = lbounds[axis];
        upper[axis] = start[axis] + shape[axis];
      }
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
    // Odometer order, where i = 0 is the least significant axis. An axis at its last index resets
    // to 0 and carries to the next axis.
    for(i=0; i<d; i++) {
      axis = ordering.getAxis(d-i-1);
      // Prints a marker when the two AxisOrdering lookups disagree. The walk uses getAxis either
      // way.
      if (axis != ordering.getNthLeastSignificantAxis(i)){
    	System.out.println("****** axes are different!");  
      }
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
    // Reached only when there are no axes.
    System.out.println("*****End of Next:");  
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
    // The constructor recomputes pUBounds from start and shape, so indices and pUBounds are copied
    // afterwards to keep this iterator's position and range.
    GBoundsIterator cpy = new GBoundsIterator(space, new Point(start),
                                        shape, ordering);
    cpy.valid = valid;
    for(int i=0; i<d; i++) {
      cpy.lower[i] = lower[i];
      cpy.upper[i] = upper[i];
      cpy.partitionIndex[i] = partitionIndex[i];
      cpy.pUBounds[i] = pUBounds[i];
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
      new StringBuffer(indent + "{ GBoundsIterator:\n");
    result.append(indent2 + "valid=" + valid + "\n");
    result.append(indent2 + "Iterator value is: ");
    result.append(super.toString("") + "\n");
    result.append(indent2 + "Iterator Bounds are:");
    result.append(new GBounds(new Point(lbounds), new Point(ubounds))+"\n");
    result.append(indent2 + "Iterator Shape is: ");
    result.append(new Point(shape) + "\n");
    result.append(indent + "}");
    return(new String(result));
  }

  /**
   * Main test program.
   */
  public static void main(String[] args) {
    // An 8 by 8 space split into 7 tiles per axis, each 8/7 wide, so a full pass visits 7 × 7 = 49
    // tiles.
    GBounds b1 = new GBounds(new Point(0.0, 0.0), new Point(8.0, 8.0));
    GBoundsIterator gIter1  = new GBoundsIterator(b1, new int[] {7,7});
    float missedArea = 0;
    float lastX = 0;
    float lastY = 0;
    float width = b1.getUpper().getCoord(1)-b1.getLower().getCoord(1);
    int count = 0;
    for(gIter1.init(); gIter1.valid(); ) {
      float x = gIter1.getLower().getCoord(1);
      float y = gIter1.getLower().getCoord(0);
      float height = gIter1.getUpper().getCoord(0)-gIter1.getLower().getCoord(0);
      // Sums any space skipped between consecutive tiles. Abutting tiles add nothing.
      if(lastX < x) {
        missedArea += (x - lastX) * height;
      }
      if(lastY < y) {
        missedArea += (y - lastY) * width;
      }
      lastX = gIter1.getUpper().getCoord(1);
      lastY = gIter1.getUpper().getCoord(0);
      System.out.println(gIter1);
      count++;
      gIter1.next();
    }
    System.out.println("missed area=" + missedArea);
    System.out.println("count="+count);

  }
}
