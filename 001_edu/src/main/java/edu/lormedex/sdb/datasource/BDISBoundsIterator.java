package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.DimensionalityError;
import edu.lormedex.sdb.common.IllegalArgumentError;
import edu.lormedex.sdb.common.SDBIterator;

/**
 * A bounded iterator class which steps through an iteration space based on bounds,
 * shape and gaps in each axis.  The iterator is positioned with init() or end() and
 * then moved with subsequent calls to next().
 * <P>
 * The forward direction of iteration is in the positive direction along an axis unless the step
 * in that axis is negative (for backwards iteration), thus iteration continues in the negative direction along
 * the axis.  A gap between two positions is equal to the step value -- shape value.  That is
 * you must account for the size of a data set when specifying gaps.  The direction of movement along
 * a particular axis is determined by the sign associated with a given axis step; if the sign is
 * positive then iteration is in the positive direction along that axis otherwise iteration is
 * in the negative direction (namely from the high end to the low end of the axis).  Spaces between
 * iterator positions are simply step-shape.
 * <P>
 * <B>IMPORTANT:</B> If you set a shape for one dimension, you must specify a shape for each higher
 * numbered dimension up to the maximum dimension.  Keep in mind dimensions are numbered starting
 * with zero.
 * <P>
 * If the optional AxisOrdering object is supplied, the order in which axes are stepped through
 * by the next() method is specified by the axis order.  Positive
 * steps imply movement in the direction of increasingly positive values along an axis and
 * negative steps imply movement in the direction of more and more negative values along an axis.
 */

public class BDISBoundsIterator extends ISBoundsIterator implements Cloneable, SDBIterator {

	/**
	 * The anchor point, step, shape and direction arrays all have one entry per axis of the
	 * iteration space.
	 */
	static final long serialVersionUID = 1L;

	/** The anchor point for iteration related to the shape, steps and bounds. */
	protected int[] startPoint;

	/** True for each axis whose step is positive, i.e. iteration moves in the positive
	 * direction along that axis. */
	protected boolean[] positiveDirection;


	/** This constructor creates a new BDISBounds iterator based on the supplied bounds, shape and axis
	 *  orderings. It enables backwards movement by setting the step in a particular axis to be negative.
	 *  The order in which axes are stepped through is specified by the axis order.
	 *  The forward direction of iteration is in the positive direction along an axis unless the step
	 *  in that axis is negative, iteration continues in the negative direction along the axis.
	 *  @param space - bounds of the iterator space
	 *  @param shape - shape of iteration space rod
	 *  @param gaps - spacing between successive rod starting points in each dimension relative to
	 *  the size of the iteration space rod.
	 *  @param ordering - optional, if null a canonical axis ordering is used.
	 */
	public BDISBoundsIterator(ISBounds space, int[] shape, int[] gaps,  AxisOrdering ordering) {

		// The dimensionality must be fixed first, because BDsetupAndCheck sizes every per-axis
		// array from dim().
		super( space.dim() );

		// A null ordering falls back to the canonical ordering over space.dim() axes.
		if( ordering == null )
			this.ordering = new AxisOrdering( space.dim() );
		else
			this.ordering = ordering.copy();

		// Steps must exist before init(space) runs, since init reads the sign of each step to
		// choose the start point.
		BDsetupAndCheck( shape, gaps );
		init( space );
	}




	/** This constructor is shorthand for calling the main constructor with a canonical axis ordering.
	 */
	public BDISBoundsIterator(ISBounds space, int[] shape, int[] gaps) {
		this( space, shape, gaps, new AxisOrdering( space.dim() ) );
	}

	/** This constructor is shorthand for calling the main constructor with a null spacing
	 * array and a canonical axis ordering.
	 */
	public BDISBoundsIterator(ISBounds space, int[] shape) {
		this( space, shape, null, new AxisOrdering( space.dim() ) );
	}

	/** This constructor is shorthand for calling the main constructor with a null spacing
	 * array and a canonical axis ordering.
	 */
	public BDISBoundsIterator(ISBounds space, ISBounds shape) {
		this( space, shape.getDimensions( new int[ space.dim() ] ), null, new AxisOrdering( space.dim() ) );
	}

	/** This constructor is shorthand for calling the main constructor with a null spacing
	 * array.
	 */
	public BDISBoundsIterator(ISBounds space, int[] shape, AxisOrdering ordering) {
		this( space, shape, (int[])null, ordering );
	}

	/** This constructor is shorthand for calling the main constructor with a null spacing
	 * array.
	 */
	public BDISBoundsIterator(ISBounds space, ISBounds shape, AxisOrdering ordering) {
		this( space, shape.getDimensions( new int[ space.dim() ] ), null, ordering );
	}

	/** This constructor creates a new BDISBounds iterator based on the supplied bounds, shape and axis
	 *  orderings. It enables backwards movement by setting the step in a particular axis to be negative. An anchor point
	 *  is given to control the alignment of the starting iteration points; otherwise, the same as previous constructor.
	 *  The order in which axes are stepped through is specified by the axis order.
	 *  The forward direction of iteration is in the positive direction along an axis unless the step
	 *  in that axis is negative, iteration continues in the negative direction along the axis.
	 *  @param space - bounds of the iterator space
	 *  @param shape - shape of iteration space rod
	 *  @param gaps - spacing between successive rod starting points in each dimension relative to
	 *  the size of the iteration space rod.
	 *  @param ordering - optional, if null a canonical axis ordering is used.
	 *  @param anchor - starting points will line up with this anchor
	 */
	public BDISBoundsIterator(ISBounds space, IntegerIndexSpaceID anchor, int[] shape, int[] gaps, AxisOrdering ordering) {
		this( space, shape, gaps, ordering );
		// The delegated constructor has already run init(space), so this second call replaces
		// those start points with anchor-aligned ones.
		init( space, anchor );
	}

	/** shorthand using canonical order with no spacing */
	public BDISBoundsIterator(ISBounds space, IntegerIndexSpaceID anchor, int[] shape) {
		// A null ordering reaches the main constructor, which substitutes the canonical ordering.
		this( space, anchor, shape, null, null );
	}

	/** shorthand using the given order with no spacing */
	public BDISBoundsIterator(ISBounds space, IntegerIndexSpaceID anchor, int[] shape, AxisOrdering order) {
		this( space, anchor, shape, null, order );	
	}

	/** shorthand with specified spacing, canonical ordering */
	public BDISBoundsIterator(ISBounds space, IntegerIndexSpaceID anchor, int[] shape, int[] gaps) {
		this( space, anchor, shape, gaps, null );
	}

	/** protected constructor for use by subclasses */
	protected BDISBoundsIterator(int d) {
		super(d);
	}

	/** Common code called by all constructors */
	protected final void BDsetupAndCheck(int[] shape, int[] gaps) {
		int d = dim();

		// Fresh arrays are allocated, and the caller's shape values are copied into them element
		// by element.
		this.shape = new int[ d ];
		steps = new int[ d ];
		startPoint = new int[ d ];
		positiveDirection = new boolean[ d ];

		// Null gaps mean the rods abut, so each step equals the shape, e.g. shape 4 gives step 4.
		if( gaps == null ) {
			gaps = new int[ d ];
			for(int i=0; i<d; i++)
				gaps[i] = 0;	
		}

		try {
			for(int i=0; i<d; i++) {
				if( shape[i] <= 0 )
					new IllegalArgumentError(0,"Shape dimensions must be > 0.");

				/* The order of code in the next two statements matters since the shape array
				 * for the object might be the shape array passed to the constructor.
				 */

				this.shape [ i ] = shape[i];
				// Example: shape 4 with gap 2 gives step 6, so rods start at 0, 6, 12. Shape 4
				// with gap -8 gives step -4, which iterates backwards.
				this.steps [ i ] = this.shape [ i ] + gaps [ i ];

				// A step of zero counts as the negative direction.
				if( steps[i] > 0 )
					positiveDirection[i] = true;
				else
					positiveDirection[i] = false;
			}

			for(int i=0; i<d; i++) {
			}
		}
		catch(ArrayIndexOutOfBoundsException e) {
			new DimensionalityError(0,"The dimensionality of the shape or gaps array doesn't match the iterator space bounds.");
		}
	}

	/** Sets the iteration space bounds and places the start point of each axis at the lower
	 * bound for positive steps, or so that the shape ends at the upper bound for negative steps.
	 */
	@Override
	protected void init(ISBounds bounds) {
		// The clones keep later changes to the caller's bounds from moving this iterator's limits.
		ubounds  = (int[]) bounds.upper.clone();
		lbounds = (int[]) bounds.lower.clone();

		int d = lower.length;

		for (int i=0; i < d; i++) {
			// For a negative step the rod ends exactly on the upper bound, e.g. upper 7 and shape
			// 4 give start 4 and rod 4..7.
			if( steps[i] > 0 )
				startPoint[i] = lbounds[i];
			else
				startPoint[i] = ubounds[i] - shape[i] + 1;
		}

		init();			
	}

	/** Sets the iteration space bounds and computes the starting point for each axis
	 * by aligning it, in multiples of the step, with the anchor point.
	 */
	@Override
	protected void init(ISBounds bounds, IntegerIndexSpaceID anchor) {
		ubounds  = (int[]) bounds.upper.clone();
		lbounds = (int[]) bounds.lower.clone();

		int d = lower.length;
		int[] anchorCoords = anchor.refCoords();

		/* Find a starting point aligned with the anchor point within the bounds. */

		for (int i=0; i < d; i++) {
			if( steps[i] > 0 ) {
				// The start may lie up to one step below the lower bound; the first rod is then
				// clipped. Example: lower 0, anchor 5, step 4 gives rem 1 and start -3, so rods at
				// -3, 1, 5 meet the anchor. With anchor -6 the start is 0 - 6%4 = -2.
				if( anchorCoords[i] > lbounds[i] ) {
					int rem = (anchorCoords[i] - lbounds[i]) % steps[i];
					if( rem != 0 ) startPoint[i] = lbounds[i] - ( steps[i] - (rem) );
					else
						startPoint[i] = lbounds[i];
				}
				else startPoint[i] = lbounds[i] - (lbounds[i] - anchorCoords[i]) % steps[i];
			}
			else {	/* negative steps, iterating backwards */
				if( anchorCoords[i] > ubounds[i] ) {
					int rem = (anchorCoords[i] - ubounds[i]) % steps[i];
					if( rem != 0 ) startPoint[i] = ubounds[i] + ( steps[i] + (rem) );
					else startPoint[i] = ubounds[i];
				}
				else startPoint[i] = ubounds[i] - (ubounds[i] - anchorCoords[i]) % steps[i];
			}
		}
		init();	
	}

	/** Resets the iterator to a new iteration space. */
	@Override
	public void setBounds(ISBounds spaceBounds) {
		set( spaceBounds, startPoint, shape );
	}

	/** Similar to setBounds EXCEPT that the anchor point should
	 * be aligned with the start point rod in each dimension.
	 */
	@Override
	final void set( ISBounds space, int[] anchorCoords, int[] shape ) {
		int d = space.dim();

		try {
			for(int i=0; i<d; i++) {
				/* The order of code in the next two statements matters since the shape array
				 * for the object might be the shape array passed to the constructor.
				 */
				this.shape [ i ] = shape[i];

				/* Find out where this iterator would start given the new iteration space bounds. */

				lbounds [ i ] = space.lower[i];
				ubounds [ i ] = space.upper[i];
				// Backward axes start with the rod ending on the upper bound, as init(bounds) does.
				if( steps[i] <= 0 ) startPoint[i] = ubounds[i] - this.shape[i] + 1;
				else if( anchorCoords[i] > lbounds[i] ) {
					int rem = (anchorCoords[i] - lbounds[i]) % steps[i];
					if( rem != 0 ) startPoint[i] = lbounds[i] - ( steps[i] - (rem) );
					else startPoint[i] = lbounds[i];
				}
					else startPoint[i] = lbounds[i] - (lbounds[i] - anchorCoords[i]) % steps[i];
			}

			// init() places the current box at the start points found above.
			init();
		}
		catch(Exception e) {
			lower = new int[ d ];
			upper = new int[ d ];
			fullShape = new boolean[ d ];
			ordering = new AxisOrdering( d );

			// Rebuilding with null gaps resets every step to the shape.
			BDsetupAndCheck( shape, (int[])null );
			init( space, new IntegerIndexSpaceID(anchorCoords) );
			new IllegalArgumentError(1,"One or more of the arguments had too large a dimensionality for this iterator.");
		}
	}

	/** Initializes the iterator's current box bounds based on its initial position and
	 * shape in each dimension.  You must call this function and initialize the iterator
	 * prior to using next.  The iterator will be marked as "valid."
	 */
	@Override
	public void init() {
		// fullShape is allocated only here. end(), resetAxis() and incrementAxis() write it
		// without a check, so they rely on init() having run, as every public constructor ensures.
		if( fullShape == null )	fullShape = new boolean[ lower.length ];

		for (int i=0; i < lower.length; i++) {

			/* start with default settings. */
			fullShape[i] = true;

			// A rod covers shape cells from the start point. Parts outside the space are clipped
			// and the axis is marked not full, e.g. start -3, shape 4, lower 0 gives 0..0.
			lower[i] =  startPoint[i];
			upper[i] =  startPoint[i] + shape[i] - 1;

			if( lower[i] < lbounds[i] ) {
				lower[i] =  lbounds[i];
				fullShape[i] = false;
			}

			if( upper[i] > ubounds[i] ) {
				upper[i] =  ubounds[i];
				fullShape[i] = false;
			}
		}
		valid  = true;
	}

	/** Initializes the iterator's current box bounds based on the last corner.
	 * This is determined by stepping from the starting point in steps
	 * until you cannot go any further.  This function doesn't change the axis ordering
	 * of the iterator.
	 */
	@Override
	public void end() {
		// Example per axis: start -3, step 4, upper bound 7 gives (7+3)/4 = 2 whole steps, so
		// lower 5, upper 8 clipped to 7.
		for (int i=0; i < lower.length; i++) {

			/* start with default settings. */
			fullShape[i] = true;

			/* Last whole step from the start point that doesn't pass the upper bound (lower bound for backward axes). */
			if( positiveDirection[i] )
				lower[i] =  startPoint[i] + steps[i] * ( ( ubounds[i] - startPoint[i] ) / steps[i] );
			else
				lower[i] =  startPoint[i] + steps[i] * ( ( startPoint[i] + shape[i] - 1 - lbounds[i] ) / -steps[i] );
			upper[i] =  lower[i] + shape[i] - 1;

			if( lower[i] < lbounds[i] ) {
				lower[i] =  lbounds[i];
				fullShape[i] = false;
			}

			if( upper[i] > ubounds[i] ) {
				upper[i] =  ubounds[i];
				fullShape[i] = false;
			}
		}
		valid  = true;
	}

	/** Resets the given axis to its starting position for iteration.
	 */
	@Override
	protected void resetAxis(int axisNumber) {
		/* start with default settings. */
		fullShape[axisNumber] = true;

		// Same placement as init(), for one axis; next() calls it when this axis overflows and the
		// carry moves to a more significant axis.
		lower[axisNumber] = startPoint[axisNumber];
		upper[axisNumber] = lower[axisNumber] + shape[axisNumber] - 1;

		if( lower[axisNumber] < lbounds[axisNumber] ) {
			lower[axisNumber] =  lbounds[axisNumber];
			fullShape[axisNumber] = false;
		}

		if( upper[axisNumber] > ubounds[axisNumber] ) {
			upper[axisNumber] =  ubounds[axisNumber];
			fullShape[axisNumber] = false;
		}	
	}


	/** Increments the bounds for an iteration in the direction of the step for that axis; if the axis step
	 * is negative, then the negative direction is considered.  Resets the lower and upper bounds for the axis
	 * and clips them to the iteration space bounds.
	 * 
	 * @return true if success, false if we failed (no more to iterate)
	 */
	@Override
	protected boolean incrementAxis(int axisNumber) {

		/* If we are not at the boundary of an axis, then we fully satisfy the shape. */
		fullShape[axisNumber] = true;

		// With a start point less than one step below the lower bound, only the first rod can have
		// lower equal to the lower bound. Later rods are therefore computed from startPoint, not
		// from the clipped value.
		if( positiveDirection[axisNumber] ) {
			/* When the current position was clipped at the lower boundary, step from the
			 * start point rather than from the clipped lower bound.
			 */
			if( lower[axisNumber] == lbounds[axisNumber] ) {
				/* corner case: we are at the lower edge. */
				if( startPoint[axisNumber] + steps[axisNumber] > ubounds[axisNumber] )
					return false;
				else {
					// Example: start -3, step 4 gives next lower 1, upper 4.
					lower[axisNumber] = startPoint[axisNumber] + steps[axisNumber];
					upper[axisNumber] = lower[axisNumber] + shape[axisNumber] - 1;
				}
			}
			else {
				// Stepping stops only when the next rod would begin past the upper bound; a rod
				// that merely starts inside is kept and clipped below.
				if( lower[axisNumber] + steps[axisNumber] > ubounds[axisNumber] ) 
					return false;
				else {
					lower[axisNumber] += steps[axisNumber]; 
					upper[axisNumber] = lower[axisNumber] + shape[axisNumber] - 1;
				}
			}
		}
		else {
			/* Incrementing Negative Steps, Iterating in a Negative Direction. */
			if( upper[axisNumber] == ubounds[axisNumber] ) {
				/* corner case: we are at the upper edge. */
				if( startPoint[axisNumber] + steps[axisNumber] + shape[axisNumber] <= lbounds[axisNumber] )
					return false;
				else {
					lower[axisNumber] = startPoint[axisNumber] + steps[axisNumber];
					upper[axisNumber] = lower[axisNumber] + shape[axisNumber] - 1;
				}
			}
			else {
				if( upper[axisNumber] + steps[axisNumber] < lbounds[axisNumber] )
					return false;
				else {
					lower[axisNumber] += steps[axisNumber]; 
					upper[axisNumber] = lower[axisNumber] + shape[axisNumber] - 1;
				}
			}
		}

		// This clipping is shared by both directions and also marks the axis not full.
		if( lower[axisNumber] < lbounds[axisNumber] ) {
			lower[axisNumber] =  lbounds[axisNumber];
			fullShape[axisNumber] = false;
		}
		if( upper[axisNumber] > ubounds[axisNumber] ) {
			upper[axisNumber] =  ubounds[axisNumber];
			fullShape[axisNumber] = false;
		}

		return true;
	}

	/** Report on the validity of this iterator, tests its valid flag. */
	@Override
	public boolean valid() { return valid; }

	/** Optimize your iteration by testing the fullShape for each axis.  You
	 * can switch to simpler iteration loops depending on success/failure of
	 * the test.  The purpose is to skip unnecessary tests if the region
	 * doesn't hit the boundary
	 */
	@Override
	public boolean isFullShape() {
		// True only when no axis was clipped; with zero axes it is true.
		for(int i=0; i<lower.length; i++)
			if( fullShape[i] == false ) return false;

		return true;
	}

	/** Steps to the next rod in the iteration space, the lower and related quantities
	 * define the rod shape.  You must initialize the iterator prior to calling this
	 * method.  To compensate for when the region of interest isn't evenly divided,
	 * in the shape vector, some rods have smaller shapes in a given axis than others.
	 * <P>
	 * As you call next, a radix counter (odometer) method
	 * is used to step through all the possible rods in the iteration space until
	 * the traversal (per ordering array) is exhausted.
	 * @return - true if another rod is available, false in which case an invalid segment remains. */
	@Override
	public boolean next() {
		int d = lower.length;

		// Once exhausted, the iterator stays invalid until init() or end() repositions it.
		if( !valid ) 	return false;

		/* Start with the least significant axis, continue with successively more
		 * significant axes until we can't move along an axis any more and need
		 * to cycle the next more significant one.
		 */
		for (int i=0; i < d; i++) {
			/* Get the axis number of the i-th least significant axis */
			int axis = ordering.getNthLeastSignificantAxis( i );
			// Odometer step: the first axis that can advance ends the move. Every less significant
			// axis has already been reset to its start.
			if( incrementAxis(axis) ) return true;
			/* If you are in the most significant axis and can't increment any further
			 * then you are done.
			 */
			else if( i == d - 1 ) {
				// When the most significant axis cannot advance, the lower axes are already back
				// at their starts and this axis stays on its last rod.
				valid = false;
				return false;
			}
			else resetAxis( axis );
		}

		// Reached only when there are no axes.
		valid = false;
		return false;
	}

	/*****************************************************************************
	 * Access the current bounds maintained by this iterator.
	 * The space maintained by this iterator might be less than or equal to the iteration
	 * space bounds passed on instantiation or re-initialization.
	 *****************************************************************************/
	@Override
	public ISBounds copyBounds() {
		ISBounds r = new ISBounds( lower, upper );
		return r;
	}

	@Override
	public Object clone() {
		int d = lower.length;

		ISBounds space = new ISBounds(lbounds, ubounds);
		/* The constructor takes gaps, which are the steps less the shape. */
		int[] gaps = new int[ d ];
		// This inverts the step computation in BDsetupAndCheck, gap = step - shape.
		for(int i=0; i<d; i++)
			gaps[i] = steps[i] - shape[i];
		// The copy is positioned by its constructor. Then valid, startPoint, lower and upper are
		// carried over from this iterator.
		BDISBoundsIterator cpy = new BDISBoundsIterator( space, shape, gaps, ordering );
		cpy.valid = valid;

		for(int i=0; i<d; i++) {
			cpy.startPoint[i] = startPoint[i];
			cpy.lower[i] = lower[i];
			cpy.upper[i] = upper[i];
		}

		return cpy;
	}

	@Override
	public String toString() {
		return toString("");
	}

	@Override
	public String toString(String indent) {
		String result = super.toString( indent );
		return result;
	}

	public static void main(String[] args) {

		BDISBoundsIterator fullnessIter = new BDISBoundsIterator( new ISBounds( new int[]{ 8, 8, 8 } ), new IntegerIndexSpaceID( new int[]{ -1, 0, -1 } ), new int[]{ 4, 4, 4 } );
		fullnessIter.end();
		fullnessIter.init();
		System.out.println(fullnessIter);
	}

}
