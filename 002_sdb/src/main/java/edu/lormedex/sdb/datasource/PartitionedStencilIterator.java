package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Globals;
import edu.lormedex.sdb.common.IllegalArgumentError;

/**
 *  A partitioned slice-iterator is used to iterate over an ISBounds in a structured manner defined by an
 *  ISPartitioning on the ISBounds.
 */
public class PartitionedStencilIterator extends ISBounds
  {
    /** Construct an iterator over the given bounds; it is not valid until init() is called. */
    PartitionedStencilIterator(final ISBounds bounds, final int shape[], final IndexSpaceID[] index)
	{
	// The inherited lower and upper hold the bounds of the current partition.
	super(bounds.dim());
	// The array is kept, not copied, so changes the caller makes to it show through.
	partitionIndexList = index;
	// Must run before init(), which writes into the start array allocated here.
	this.setupAndCheck(shape);
	// This form does not call init(), so the iterator stays invalid until init() is called.
	this.init(bounds);
	}

    /** Construct an iterator over the given bounds, starting relative to the given reference ID. */
    PartitionedStencilIterator(final ISBounds bounds, final IndexSpaceID shapeID, final int shape[], final IndexSpaceID[] index)
	{
	super(bounds.dim());
	partitionIndexList = index;
	this.setupAndCheck(shape);
	// This form ends in init(), so the iterator is ready on return.
	this.init(bounds, shapeID);
	}

	/** A more convenient form of constructor that circumvents inheriting from iterator */
	public PartitionedStencilIterator(final DSPartitionedStencil stencil)
	{
	// Initialize the super class with the bounds inherited from stencil
	super(stencil.partitioning.getSpaceBounds());
	// Initialize the partition list from the stencil
	partitionIndexList = stencil.getPartitionListArray();
	// Setup the axis partition lengths from the stencil
	this.setupAndCheck(stencil.partitioning.getPartitionDimensionsArray());
	// Not valid until init() is called.
	this.init(stencil.partitioning.getSpaceBounds());
	}
	
	/** Check that the shape is valid. */
	private final void setupAndCheck(final int shape[])
	{
	final int dim = dim();
	this.shape = new int[dim];
	this.start = new int[dim];
	this.partitionIndex = 0;

	// Check that all shape indicies are valid and fill in values
	for (int i = 0; i < dim; i++) {
		if(shape[i] <= 0.0)
            new IllegalArgumentError(0, "Shape dimensions must be > 0.");
		this.shape[i] = shape[i];
	}
	}

	/*	Initialize the partitioned iterator to act on the bounds passed in. The bounds may be subregion.
	*	That is, lower != 0,0,...,0.
	*/
	private void init(final ISBounds bounds)
	{
	// This bound is the array being processed
	ubounds = (int[])((int[])bounds.upper).clone();
	// Cloned so later changes to the given bounds do not move the iteration range.
	lbounds = (int[])((int[])bounds.lower).clone();
	// The start of each axis is its lower bound.
	for(int i = 0; i < lower.length; i++)
		this.start[i] = lbounds[i];
	}

	/** Initialize the iterator to act on the bounds passed in, computing each axis start
	* 	from the reference ID shapeId aligned to the shape boundaries, then initialize
	* 	the iteration.
	*/ 
	private void init(final ISBounds bounds, final IndexSpaceID shapeId)
	{
	// This bound is the array being processed
	ubounds = (int[])((int[])bounds.upper).clone();
	// Each start is aligned to the reference point's grid of step shape[i] and lies at or below
	// the lower bound. With ref 7, lower 0 and shape 5, start is -3; with ref 2, lower 10 and
	// shape 5, start is 7.
	lbounds = (int[])((int[])bounds.lower).clone();
	// ID of the "reference point" that forms the starting point for the intialization
	final int[] refId = shapeId.refCoords();
	// Compute the current data-id that acts as a starting point for iteration
	for(int i = 0; i < lower.length; i++) {
		// Compute if the shapeId is to the "left" or "right" of the start of this axis
		if (refId[i] > lbounds[i]) // refId is to the "right" of the start of this axis
			start[i] = lbounds[i] - ((shape[i] - ((refId[i] - lbounds[i]) % shape[i])) % shape[i]);
		else // refId is to the "left" of the bounds       
			start[i] = lbounds[i] - ((lbounds[i] - refId[i]) % shape[i]);
	}
	this.init(); // Go back to original init method
	}
	
	/** Initialize the iteration by setting up the first index location. and
  * set the valid boolean to accordingly */
	public void init()
  {
    // Restarts at the first entry of the partition list.
    this.partitionIndex = 0;
    this.valid = true;
    this.copyToISBounds();
  }

	/** Return the length of an axis.
	* @return length of the <code>axis</code> in elements */
	public final int getAxisLength(final int axis)
	{
	// An axis outside 0..dim-1 yields -1.
	try {
        return (this.ubounds[axis] - this.lbounds[axis] + 1);
      }
    catch (ArrayIndexOutOfBoundsException e) {
      new IllegalArgumentError(1, "Argument specifies an illegal axis.");
      return(-1);
    }
  }

	/** Return the length of every axis.
  * @return a new array holding the length of each axis. */
  public final int[] getAxisLengthArray()
    {
	final int dim = this.lbounds.length;
    int[] dims = new int[dim];
    for(int i = 0; i < dim; i++) {
    	dims[i] = ubounds[i] - lbounds[i] + 1;
    }
    return(dims);
    }

  public final IndexSpaceID getBlockShape()
    {
    return new IntegerIndexSpaceID(this.shape);
    }

    final int[] getBlockShapeArray()
      {
	  // The internal array itself is returned, so callers must not modify it.
	  return(this.shape);
      }

	/** Copies the current iterators value into the super class <code>ISBounds</code>
  * This makes access to <code>super</code> faster */
    private final void copyToISBounds() 
    {
		// Running past the end of the partition list marks the iterator invalid.
        final int dim = lower.length;
        try {
			// Each entry is a partition coordinate, scaled by the shape and counted from the start.
			// With shape {5,5} and start (0,0), entry (1,1) gives bounds 5..9 on both axes. Running
			// past the end of the list marks the iterator invalid and leaves the last bounds in place.
			int[] ssID = ((IndexSpaceID) partitionIndexList[partitionIndex]).refCoords();
			for (int axis = 0; axis < dim; axis++)
				{
				this.lower[axis] = start[axis] + shape[axis] * ssID[axis];
				this.upper[axis] = this.lower[axis] + shape[axis] - 1;
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				valid = false;
			}
	}

	/** Is the iterator at a valid position? */
	public boolean valid()
	{
	return (this.valid);
	}

     /**
   * Step to the next bounds.
   * @return true if able to advance the serial slice iterator or false
   * if the end of the iteration has been reached.
   */
  public boolean next()
    {
    // The index only grows, so once invalid the iterator stays invalid until init().
    this.partitionIndex++;
    copyToISBounds();
    return(this.valid);
    }
  
  // return the bounds that this iterator represents
  public ISBounds copyBounds()
  {
	return(new ISBounds(lower,upper));
  }


/** Print the iterator. */
  @Override
  public String toString(final String indent)
    {
	final String nextIndent = indent + Globals.toStringIndent;
    final StringBuffer sb = new StringBuffer(indent +
      "{ PartitionedStencilIterator:\n");
    sb.append(nextIndent + "valid=" + this.valid + "\n");
    sb.append(nextIndent + "Iterator value is: ");
    sb.append(super.toString("") + "\n" );
    sb.append(nextIndent + "Iterator Bounds are:");
    sb.append(new ISBounds(new IntegerIndexSpaceID(lbounds),new IntegerIndexSpaceID(ubounds))+"\n");
		sb.append(nextIndent + "Iterator Shape is: ");
		sb.append(new IntegerIndexSpaceID(shape)+"\n");
    sb.append(indent + "}");
    return(new String(sb));

 	}


  /**
   * Visits partitions (0,0) and (1,1) of a 10x10 space with 5x5 shapes. init() is needed because
   * this constructor does not call it.
   */
  public static void main(final String[] args)
  	{
	ISBounds b = new ISBounds(new int[] {10,10});
    IndexSpaceID[] i = new IndexSpaceID[2];
    i[0] = new IntegerIndexSpaceID(0,0);
    i[1] = new IntegerIndexSpaceID(1,1);
		PartitionedStencilIterator iter = new PartitionedStencilIterator(b,new int[] {5,5},i);
        iter.init();
        for(;iter.valid(); iter.next())
        {
	System.out.println(iter);
        }
	}
	
	//******************** Private Methods and Members************************
	private int partitionIndex;
	private int[] shape; // shape[0] is the number of values in IS dim 0 that are in shape 
	private int[] start;  // start[0] is the constant, start dim value
	private boolean valid=false; // valid is true if we are in a valid iteration state.
	// The bounds to iterate over.
	private int[] ubounds, lbounds;
	
	private static final long serialVersionUID = 0;
	// Index to the list of partition elements in the partitioning
	private Object[] partitionIndexList;
	}
