package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.BoundsError;
import edu.lormedex.sdb.common.DimensionalityError;
import edu.lormedex.sdb.common.IllegalArgumentError;
import edu.lormedex.sdb.common.SDBError;
import edu.lormedex.sdb.common.SDBIterator;

/**
 * An ISIterator is an iterator over an ISBounds that provides access to all
 * IndexSpaceIDs <code>id</code> such that <code>id.LTE(ubound).AND.(id.GTE(lbound)</code>
 * holds, where <code>ubound</code> and <code>lbound</code> are the upper and
 * lower bounds listed in the ISBounds structure that the iterator iterates over.
 * An ISIterator can take an explicit AxisOrdering, which controls the order in which
 * the axes in the iterator index space will be traversed. ISIterator also provides
 * a method for specifying the step size in terms of number of steps in each axis
 * direction. 
 */
public class ISIterator extends IndexSpaceID
    implements Cloneable, SDBIterator {

    /** 
     * An array that defines the order in which axes of the index space will be 
     * traversed.
     */
    private AxisOrdering ordering;
    
    /** 
     * The axes array is the location, in the iteration, that the iterator 
     * points to. This is accessed by reference by the iterator accessor methods.
     */
    private int[] axes;

    /** 
     * The valid flag is set to true by init() and by end(), and false
     * when next() has gone past the end.
     */
    private boolean valid = false;
    
	/**
	 * Per-axis increment used by next(). init() raises any entry below one to one, so every step
	 * advances the position.
	 */
	private int[] steps;
	
	private int dim;
	
	/** Upper bounds for dimensions	of iteration. */
	private int[] ubounds;
    /** Lower bounds for dimensions of iteration. */
	private int[] lbounds;
    
	public ISIterator(ISBounds db) {
    	this(db, null, null);
    }

	public ISIterator(ISBounds db, AxisOrdering ord) {
		this(db, ord, null);
    }

	public ISIterator(ISBounds db, int[] steps) {
		this(db, null, steps);
	}
	
	/**
	 * A steps array whose length differs from the bounds' dimension is reported, then replaced by
	 * steps of one on every axis.
	 */
	public ISIterator(ISBounds db, AxisOrdering ord, int[] steps) {
		// Initialize the bounds to the ISBounds
		dim = db.dim();
		// What ordering do we use?
        if (ord == null)
		    ordering = new AxisOrdering(dim);
        else
            ordering = ord;
        if (steps != null) {
        	if (steps.length != dim) {
        		new SDBError(0, "ISIterator: "+
        	            	"bad dimensions for steps argument: "+
        	            	steps.length+" Needed: "+dim);
        		//We use a set of ones as default
        		this.steps = new int[dim];
            	for (int i=0; i<dim; i++)
            		this.steps[i] = 1;
        	} else {
        		// The steps are copied because init() may overwrite entries below one, and the
        		// caller's array must stay untouched.
        		this.steps = new int[steps.length];
        		System.arraycopy(steps, 0, this.steps, 0, steps.length);
        	}
        } else {
        	// If steps are not set, we iterate by steps of 1.
        	this.steps = new int[dim];
        	for (int i=0; i<dim; i++)
        		this.steps[i] = 1;
        }
		axes = new int[dim];
        init(db);
	}
    
	private void init(ISBounds bounds) {
		//reset upper/lower bounds
		int dim = bounds.dim();
		// The arrays are reallocated only on first use or when the dimension changes. Otherwise
		// they are refilled in place, so arrays handed out by refLowerArray, refUpperArray and
		// refCoords keep tracking this iterator.
		if (ubounds == null || dim != this.dim) {
			boolean resized = (ubounds != null);
			this.dim = dim;
            ubounds 	= new int[this.dim];
            lbounds		= new int[this.dim];
			axes = new int[this.dim];
			//We create the default ordering if there's none or the dimension changed
            if (this.ordering == null || resized)
				this.ordering = new AxisOrdering(this.dim);
			// Steps of the wrong size are replaced by steps of one on every axis.
			if (steps == null || steps.length != this.dim) {
				steps = new int[this.dim];
				for (int i=0; i<this.dim; i++)
					steps[i] = 1;
			}
        }
		int []upper = bounds.getUpperArray();
        int []lower = bounds.getLowerArray();
		for (int i=0; i<dim; i++) {
		    ubounds[i]=upper[i];
		    lbounds[i]=lower[i];
			axes[i] = lbounds[i];
			// A step of zero would make next() return the same point forever, so it is raised to
			// one.
			if (steps[i] < 1) {
				steps[i] = 1;
				new IllegalArgumentError(1, 
						"Steps array has elements less than one.");
			}
		}
        //we assume bounds were valid, so we're valid
		valid = true;
	}
    
	public IndexSpaceID copyID() {
		return new IntegerIndexSpaceID(axes);
	}
	
    public Object clone() {
        return copy();
    }

    public IndexSpaceID copy() {
        ISBounds db = new ISBounds(
        		new IntegerIndexSpaceID(lbounds),
        		new IntegerIndexSpaceID(ubounds));
        // The constructor starts the copy at the lower bound with steps of one. Position, steps
        // and validity are overwritten afterwards so the copy resumes exactly where this iterator
        // is. The ordering object is shared, not copied.
        ISIterator cpy = new ISIterator(db, ordering);
        int[] axes = new int[this.axes.length];
        for (int i=0; i< this.axes.length; i++)
            axes[i] = this.axes[i];
        cpy.axes = axes;
        cpy.steps 	= (int[])steps.clone();
        cpy.valid 	= valid;
        return cpy;
    }
    
    public String toString() {
        // Expects at least one axis.
        String s = new String("<" + axes[0]);
        for (int i=1;i<axes.length; i++)
            s = s + "," + axes[i];
        s = s + ">";
        return s;
    }

	public final AxisOrdering getAxisOrdering() {
		return ordering;
	}
    
    public final AxisOrdering getOrdering(){
	return ordering;
    }

    public final int getAxisLength(int axis) {
	try {
            // Inclusive extent: lower 2 and upper 5 give 4. An unknown axis yields -1.
            return ubounds[axis]-lbounds[axis]+1;
	} catch (ArrayIndexOutOfBoundsException e) {
            new IllegalArgumentError(1,
                    "Argument specifies an illegal axis.");
            return -1;
	}
    }

    public final int[] getAxisLengthArray() {
	int d = lbounds.length;
	int[] axisLengths = new int[d];
	for (int i = 0; i < d; i++)
            axisLengths[i]=ubounds[i]-lbounds[i]+1;
	return axisLengths;
    }
    
    public final IndexSpaceID getAxisLengths() {
	int d = lbounds.length;
	int[] axisLengths = new int[d];
	for (int i = 0; i < d; i++)
            axisLengths[i]=ubounds[i]-lbounds[i]+1;
	return new IntegerIndexSpaceID(axisLengths);
    }
    
    /**
     * Return the relative location when the buffer is moved back to
     * position <0,0...,0> of the iterator as a new IndexSpaceID.
     */
    public IndexSpaceID relativeLocation() {
        return relativeLocation(null);
    }

    /**
     * Return the relative location when the buffer is moved back to
     * position <0,0...,0> of the iterator as an IndexSpaceID.
     * If an IndexSpaceID is provided, reuse that, 
     * otherwise create a new IndexSpaceID.
     *
     * @param isid an IndexSpaceID.
     */
    public IndexSpaceID relativeLocation(IndexSpaceID isid) {
        if (isid == null)
            isid = new IntegerIndexSpaceID(new int[dim]);
        // Writes into the coordinate array of isid, which needs at least dim entries. Position
        // <5,7> with lower <2,3> gives <3,4>.
        int coord[] = isid.refCoords();
        for (int i=0; i<dim; i++)
            coord[i]=refCoords()[i]-refLowerArray()[i];
        return isid;
    }

    public void moveTo(IndexSpaceID newOrigin) {
    	if ((newOrigin == null) || (newOrigin.dim() != dim())) {
    		new SDBError(0,
    				"Invalid argument to ISIterator.moveTo ");
    		return;
    	}
    	// The box and the current position shift by the same delta, so extent and relative
    	// position are kept. Lower <2,3>, upper <5,6>, position <3,4> moved to <0,0> give upper
    	// <3,3> and position <1,1>. The valid flag is not touched.
    	for (int i=0; i<dim; i++) {
    		int delta = newOrigin.getCoord(i) - lbounds[i];
    		ubounds[i] += delta;
    		axes[i] += delta;
    		lbounds[i] += delta;
    	}
	}

    public void moveTo(int[] newOrigin) {
    	if ((newOrigin == null) || (newOrigin.length != dim())) {
    		new SDBError(0,
    				"Invalid argument to ISIterator.moveTo ");
    		return;
    	}
    	for (int i=0; i<dim; i++) {
    		int delta = newOrigin[i] - lbounds[i];
    		ubounds[i] += delta;
    		axes[i] += delta;
    		lbounds[i] += delta;
    	}
	}

	/**
	 * Reset the iteration bounds to the new bounds passed as argument.
	 * Reset the current iteration position to the lower limit.
	 * The 'steps' are the same.
	 * @param bound New iteration bounds
	 */
	public void setBounds(ISBounds bound) {
		init(bound);
	}

	/**
	 * Reset the iteration steps to the new steps passed as argument.
	 * Reset the current iteration position to the lower limit.
	 * @param newSteps the new steps for the iteration.
	 */
	public void setSteps(int [] newSteps) {
        //We need to test for correctness here
		steps = (int[])newSteps.clone();
		//Reinit the iterator position
		init(getBounds());
	}
	
	/**
	 * Reset the iteration bounds to the new bounds passed as argument.
	 * Reset the current iteration position to the lower limit.
	 * The 'steps' are the same.
	 * @param sbounds New iteration bounds
	 */
	public void setSpaceBounds(ISBounds sbounds) {
		init(sbounds);
	}
	
    public ISBounds getBounds() {
        return new ISBounds(lbounds, ubounds);
    }

    public ISBounds getSpaceBounds() {
        return new ISBounds(lbounds, ubounds);
    }

    /**
     * Returns the live array, so changes made through it move this iterator's bounds.
     */
    public int [] refLowerArray() {
        return lbounds;
    }
    
    public int [] refUpperArray() {
    	return ubounds;
    }

    /**
     * (re)initialize the iterator, setting it to point at
     * the lower bounds, and mark it valid.
     */
    public void init() {
        for (int i=0; i<dim; i++) {
            axes[i] = lbounds[i];
        }
        valid=true;
    }
    
    /**
     * Set iterator to the upper bounds of the index space and mark it valid.
     */
    public void end() {
        // A next() from here always makes the iterator invalid, because every axis is already at
        // its upper bound.
        for (int i=0;i<dim;i++)
            axes[i]=ubounds[i];
        valid=true;
    }

    /**
     * Reset a single axis, to its lower limit. This is used to
     * emulate rollover in loop control.
     */
    private void resetAxis(int axisNumber) {
        setCoord(axisNumber,lbounds[axisNumber]);
    }

	public int getCoord(int axisNumber) {
		try {
			return axes[axisNumber];
		} catch (ArrayIndexOutOfBoundsException e) {
			// An unknown axis reads as 0.
			new DimensionalityError(0,
				        "Axis argument is out of bounds.");
		}
		return 0;
	}

    int[] refCoords() {
        return axes;
    }
    
    void assign(int[] coords) {
        int []oldAxes= axes;
        // The caller's array becomes the position itself, not a copy. Validity is true only if
        // every coordinate lies within bounds.
        axes = coords;
        try {
            int d=dim;
            valid=true;
            for (int i=0; i<d && valid; i++) {
                valid=((axes[i] >= lbounds[i]) && 
                       (axes[i] <= ubounds[i]));
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // An array shorter than dim is rejected and the previous position is restored.
            axes = oldAxes;
            new DimensionalityError(1,
    		"Array argument has wrong dimensionality.");
        }
    }

    public int[] getCoords(int[] coords) {
        int d = axes.length;
        try {
            for (int i=0; i < d; i++)
                coords[i] = axes[i];
        } catch (ArrayIndexOutOfBoundsException e) {
            new DimensionalityError(1,
    		"Array argument has wrong dimensionality.");
        }
        return coords;
    }

    private boolean incAxis(int axisNumber, int value) {
        // The axis is written only when the value stays within bounds. A false result leaves it
        // unchanged, so the caller can carry into the next axis.
        if ( (ubounds[axisNumber] >= value) && 
             (lbounds[axisNumber] <= value)) {
            axes[axisNumber] = value;
            return true;
        } else
            return false;
	}
    
    public void setCoord(int axisNumber, int value) {
        if ((lbounds[axisNumber]<=value) && 
                (ubounds[axisNumber]>=value)) {
            axes[axisNumber] = value;
            return;
        }
        // Out-of-range values leave the axis unchanged.
        new BoundsError(1,
                    "Argument is out of bounds.");
    }

    public int dim() {
	return dim;
    }

    /**
     * Test whether the iterator is in the bounds of the particular
     * data source
     */
    public boolean valid() {
        return valid;
    }

    /**
     * Step the iterator to the next relative position in the iteration.
     * This follows a convention that starts on the first non-zero axis
     * following ordering. That is, for an N-dim cube, iterating over
     * an axis, if that axis is the (N-1)'th dimension under ordering,
     * then the first thing this method does is 
     * increment axes[ordering[N-2]], and so on.
     */
    public boolean next() {
        int value = 0;
        int axis = 0;
        if (!valid)
            return false;
        // Odometer stepping. The axis at the last ordering position varies fastest. When it
        // overshoots, it resets to its lower bound and the next slower axis advances. With bounds
        // 0..3 and step 2 an axis visits 0 and 2 only, and 4 triggers the carry.
        for (int i=0; i<dim; i++) {
            axis = ordering.getAxis(dim-i-1);
            value = (int)axes[axis]+steps[axis];
            if (incAxis(axis,value))
                return true;
            // The slowest axis overflowed, so the iteration is finished. The position is parked at
            // the upper bounds and valid() becomes the loop's exit condition.
            if (i==(dim-1)) {
                valid=false;
                for (int z=0; z<dim; z++)
                    this.axes[z] = ubounds[z];
                return false;
            } else {
                resetAxis(axis);
            }
        }   
        return false;
    }

    /** Return true if the iteration has more elements to iterate. */
    public boolean hasMoreElements() {
        // Check if iterator is in last
        // row (if ubound[ordering[dim()-1]] is reached)
        boolean equal=true;
        // Returns false when no axis can take one more step without passing its upper bound.
        // It also returns false when the position
        // lies outside the bounds.
        for (int i=1;i<dim();i++) {
            int axis= ordering.getAxis(dim()-i-1);
            if (getCoord(axis)+steps[axis] <= ubounds[axis]) 
                { equal=false; break; }
        }
        int axis0=ordering.getAxis(dim()-1);
        if (equal &&  (getCoord(axis0)+steps[axis0]>ubounds[axis0] ) )
            return false;
        for (int i=0;i<dim;i++)
            if (getCoord(i)>ubounds[i] ||
                getCoord(i)<lbounds[i])
                return false;
        return true;
    }

    /**
     * Return true if the ISIterator locus is contained in
     * the given ISBounds.
     *
     * @param db is an ISBounds to test for containment.
     */
    public boolean containedBy(ISBounds db) {
        IndexSpaceID id0=db.copyLower();
        IndexSpaceID id1=db.copyUpper();
        return (valid &&
                (id0.lessThanOrEqual(this) && 
                 id1.greaterThanOrEqual(this)));
    }
    
    /**
     * Walks the 5x4 box <0,0>..<4,3>, printing 20 points, then prints the parked position <4,3>.
     */
    public static void main(String[] args) {
        IntegerIndexSpaceID lower1 =new IntegerIndexSpaceID(0,0);
        IntegerIndexSpaceID upper1 =new IntegerIndexSpaceID(4,3);
        int[] dsorderingarray={0,1};
        AxisOrdering dsordering=new AxisOrdering(dsorderingarray);
        ISBounds ISBounds1 = new ISBounds(lower1, upper1);
                     	     
        int[] steps={1, 1};
        ISIterator iter1 = new ISIterator(ISBounds1, dsordering, steps);
        iter1.init();
        while (iter1.valid()) {
            System.out.println(iter1);
            iter1.next();
        }
        System.out.println("\nAfter loop:");
        System.out.println("iter1="+iter1);
        System.out.println("end");
    }
}
