/*
 * Models an N-dimensional integer coordinate and does componentwise arithmetic and comparison on
 * it, leaving how the coordinates are stored to concrete subclasses. Each in-place operation
 * follows the same pattern: it reads the coordinates through refCoords() or getCoords(), changes
 * that int array, and then hands it to the abstract assign(int[]). That makes assign(int[]) the
 * one place where a subclass has to update its storage. Mutators change this and usually return
 * this for chaining, while project() builds a new object. A dimension mismatch shows up as a
 * caught ArrayIndexOutOfBoundsException, and main() prints expected results next to actual ones
 * for the operations.
 */
package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.DimensionalityError;
import edu.lormedex.sdb.common.IllegalArgumentError;
import edu.lormedex.sdb.common.SpaceID;

/**
 * An N-dimensional integer coordinate in an index space, with
 * componentwise arithmetic and comparison operations.
 * A{@link SpaceID} is easier for the programmer to use than an array of 
 * integer indices, which might be the other obvious datatype to represent 
 * N-d spaces with.
 * Concrete subtypes decide how the coordinates are stored, e.g.
 * {@link PackedIndexSpaceID} and {@link IntegerIndexSpaceID}.
 */

public abstract class IndexSpaceID extends SpaceID {
	/**
	 * Gives back an IndexSpaceID with the same coordinates; main() calls it before each add or
	 * subtract so the original operands stay reusable in later lines.
	 */
	public abstract IndexSpaceID copyID();
	/**
	 * Copies id's coordinates into a fresh buffer sized by this object's dimensionality, not id's,
	 * and then stores them through assign(int[]).
	 */
	final IndexSpaceID set(IndexSpaceID id) {
		 int[] coords = id.getCoords(new int[this.dim()]);
		 assign(coords);
		 return this;
	}
	//
	//Base methods and structure 
	//

	public abstract int getCoord(int axis);

	/**
	 * Fills the caller-supplied array with the coordinates and returns an array; the no-argument
	 * form below passes a new array of length dim().
	 */
	public abstract int[] getCoords(int[] destArray);
	
	/**
	 * Gives the coordinate array that in-place operations edit; every caller here writes its
	 * changes back through assign(int[]) afterward, so the result is stored whether or not this
	 * array is the internal one.
	 */
	abstract int[] refCoords();

	/**
	 * Always passes a newly allocated array, so methods that build their result in a scratch array
	 * (add(int,int), subtract(int,int), subtract(IndexSpaceID,IndexSpaceID)) start from a private
	 * copy.
	 */
	public int[] getCoords(){
		return getCoords(new int[this.dim()]);
	}
	/**
	 * The single write path for coordinates: every arithmetic method, set and assign(IndexSpaceID)
	 * end by calling this with the new values.
	 */
	abstract void assign(int[] coords);
	/**
	 * Unlike set(), passes id's refCoords() array straight through, so the stored length follows
	 * id rather than this.dim().
	 */
	final IndexSpaceID assign(IndexSpaceID id) {
	    int[] idCoords = id.refCoords();
	    assign(idCoords);
	    return this;
	}

	//
	//Addition, subtraction, and scaling
	//

	/**
	 * Sets this IndexSpaceID to be the sum of itself and the parameter
	 * id's.
	 */
	public void add(IndexSpaceID id){
		int[] argCoords = id.refCoords();
		int[] thisCoords = this.refCoords();
		// The loop length comes from this object, so any extra coordinates in id are ignored. For
		// example, (1,1) + (2,3,4) gives (3,4).
		int d = thisCoords.length;
		// If id has fewer coordinates, the read past its end jumps to the catch before
		// assign(thisCoords) is reached.
		try{	
			for (int i = 0; i < d; i++){
					thisCoords[i] += argCoords[i];
			}
			assign(thisCoords);
		} 
		catch (ArrayIndexOutOfBoundsException e){
			// A DimensionalityError is constructed with code 1 and the method returns normally; no
			// exception leaves add.
			new DimensionalityError(1,
					"Argument ISID has dimensionality that's too low.");
		}

	}

	/**
	 * Multiplies all coordinates together in a long, so a box of extent (4,5,6) gives 120. Zero
	 * dimensions give 1, any zero coordinate gives 0, and an odd number of negative coordinates
	 * gives a negative result.
	 */
	public long volume() {
		int[] coords= refCoords();
		long vol= 1;
		for(int i= 0; i< coords.length; i++) {
			// The long-times-int multiply widens each coordinate first, so (70000,70000) gives
			// 4900000000 instead of overflowing int.
			vol*= coords[i];
		}
		return vol;
	}

	/**
	 * Sets the dimensions of this IndexSpaceID to be rounded up to 
	 * units of the dimensions of the IndexSpaceID passed in as an 
	 * argument.  For instance, if a 2-d hypercube has dimensions 
	 * of [127 x 855], and the unit IndexSpaceID has dimensions 
	 * of [64 x 128], after the invocation, this IndexSpaceID
	 * will have dimensions 2 x 7.
	 * @param unit the unit dimensions
	 * @return reference to this
	 */
	public IndexSpaceID setDimensionsInUnits(IndexSpaceID unit){
		int[] coords = refCoords();
		int[] unitCoords = unit.refCoords();
		for (int i = 0; i < coords.length; i++){
			// Divides in double and then ceils, so any remainder adds one unit: 128/64 stays 1,
			// but 129/64 becomes 2. For a negative coordinate, ceil moves toward zero, so -5 with
			// unit 4 gives -1.
			coords[i] = (int)Math.ceil(coords[i]/(double)unitCoords[i]);
		}
		assign(coords);
		return this;
	}

	/**
	 * Add a scalar value to one of the IndexSpaceID's indices
	 * individually.
	 * Creates a DimensionalityError if the axis parameter is 
	 * not smaller than the dimensionality of this IndexSpaceID.
	 * @param axis
	 * @param value
	 */
	public void add(int axis, int value) {
		// Works on the fresh copy from getCoords(), so this is only changed by assign when the
		// axis is valid.
		int[] coords= getCoords();
		try{
			// A negative axis also goes out of bounds and lands in the same catch as an axis of
			// dim() or more.
			coords[axis] += value;
			assign(coords);
		} 
		catch (ArrayIndexOutOfBoundsException e) {
			new DimensionalityError(1,
					"Axis argument is too large.");
		}
	}

	public void subtract(int axis, int value) {
		// Same as add(int,int) with the value negated: (4,5).subtract(1,2) gives (4,3). A bad axis
		// leaves this unchanged and only constructs a DimensionalityError.
		int[] coords= getCoords();
		try{
			coords[axis] -= value;
			assign(coords);
		}catch (ArrayIndexOutOfBoundsException e) {
			new DimensionalityError(1,
					"Axis argument is too large.");
		}
	}

	/**
	 * Negates this IndexSpaceID; in other words, each
     * integer that defines it coordinates is replaced by its 
	 * negative.
	 */
	public final void negate(){
		// Maps (3,-2,0) to (-3,2,0). Integer.MIN_VALUE stays Integer.MIN_VALUE, because int
		// negation wraps.
		int[] coords = refCoords();
		int d = coords.length;
		for (int i = 0; i < d; i++){
			coords[i] = -coords[i];
		}
		assign(coords);
	}

	/**
	 * Subtracts a IndexSpaceID by another and stores the result 
	 * in this, destructively.
	 * @param id 
	 */
	public IndexSpaceID subtract(IndexSpaceID id){
		int[] argCoords = id.refCoords();
		int[] thisCoords = this.refCoords();
		// As in add(IndexSpaceID), the length is taken from this, so extra coordinates in id are
		// ignored and a shorter id sends control to the catch.
		int d = thisCoords.length;
		try{
			for (int i = 0; i < d; i++){
					thisCoords[i] -= argCoords[i];
			}
				// Only reached when every component was subtracted; the catch path returns this
				// without calling assign.
				assign(thisCoords);
		} catch (ArrayIndexOutOfBoundsException e){
				new DimensionalityError(
		  	  1,
		  	  "Argument ISID has dimensionality that's too low.");
		}
		return this;
	}

	/**
	 * Subtraction method that deposits the result into the first 
	 * argument and defaults to using the this IndexSpaceID as the 
	 * left operand.
	 */
	public void subtract(IndexSpaceID result, IndexSpaceID id) {
		// Computes result = this - id without changing this or id, because both are read through
		// getCoords() copies. For example, (6,7) with id (4,5) writes (2,2) into result.
		int[] idCoords = id.getCoords();
		int[] coords = getCoords();
		// result's current values are only used as a buffer of its length; the first d entries are
		// overwritten. If result is shorter than this, the catch is taken before result.assign
		// runs.
		int[] resultCoords = result.getCoords();
		int d = coords.length;
		try{
			for(int i= 0; i < d; i++) {
				resultCoords[i] = coords[i]- idCoords[i];
			}
			result.assign(resultCoords);
		} 
		catch(ArrayIndexOutOfBoundsException e){
			new DimensionalityError(1,
					"Axis argument is too large.");
		}
	}

	/**
	 * Multiplies this IndexSpaceID by a scalar.
	 */
	public final IndexSpaceID scale(int m) {
		// Integer multiply that wraps on overflow; scale(0) turns every coordinate to 0, and
		// scale(-1) does the same as negate().
		int[] coords = refCoords();
		int d = coords.length;
		for(int i = 0; i < d; i++) {
			coords[i] *= m;
		}
		assign(coords);
		return this;
	}

	/**
	 * Multiplies this IndexSpaceID by another 
	 * componentwise (x*x, y*y, etc).
	 */
	public final IndexSpaceID multiply(IndexSpaceID other){
		int[] coords = refCoords();
		int[] ocoords = other.refCoords();
		// Pairs coordinates by index over this object's length, so other needs at least as many
		// coordinates: (2,3)*(4,5) gives (8,15).
		for (int i = 0; i < coords.length; i++){
			coords[i] *= ocoords[i];
		}
		assign(coords);
		return this;
	}

	/**
	 * divide this IndexSpaceID componentwise 
	 * (x/x, y/y, etc)
	 */
	public final IndexSpaceID divide(IndexSpaceID other){
		int[] coords = refCoords();
		int[] ocoords = other.refCoords();
		for (int i = 0; i < coords.length; i++){
			// Java integer division truncates toward zero: (7,-7)/(2,2) gives (3,-3). A zero in
			// other throws ArithmeticException from this loop, before assign.
			coords[i] /= ocoords[i];
		}
		assign(coords);
		return this;
	}

	/** Shift.  Arithmetically right-shifts each coordinate of this
	 * by the corresponding coordinate of 'other'.
	 * @param other
	 * @return the shifted result.
	 */
	public final IndexSpaceID shift(IndexSpaceID other){
		int[] coords = refCoords();
		int[] ocoords = other.refCoords();
		for (int i = 0; i < coords.length; i++){
			// Arithmetic shift keeps the sign: (16,-8)>>(2,1) gives (4,-4). Java uses only the low
			// five bits of an int shift count, so a count of 33 acts like 1.
			coords[i] = coords[i]>>ocoords[i];
		}
		assign(coords);
		return this;
	}
	/**
	 * Replaces each dimension of this IndexSpaceID with its
	 * remainder after division by the other IndexSpaceID's
	 * corresponding dimension.
	 * @param other
	 * @return reference to this
	 */
	final public IndexSpaceID mod(IndexSpaceID other){
		int[] coords= refCoords();
		int ocoords[]= other.refCoords();
		for (int i = 0; i < coords.length; i++){
			// The remainder takes the sign of this object's coordinate: (7,-7)%(3,3) gives (1,-1).
			// A zero divisor throws ArithmeticException.
			coords[i]= coords[i]% ocoords[i];
		}
		assign(coords);
		return this;
	}

	/**
	 * Scales this IndexSpaceID by a scalar double value.
	 */
	final public IndexSpaceID scale(double m){
		int[] coords = refCoords();
		int d = coords.length;
		for (int i = 0; i < d; i++){
			// Adding 0.5 and then casting rounds positive products half up (3*1.5=4.5 gives 5).
			// Because the cast truncates toward zero, negative products go up instead:
			// -1.7+0.5=-1.2 gives -1, and -4.5+0.5 gives -4.
			coords[i] = (int)(coords[i]*m + 0.5);
		}
		assign(coords);
		return this;
	}

	/**
	 * projects the dimension given by axis from this IndexSpaceID.
	 */
	public IndexSpaceID project(int axis){
		// Builds a new IntegerIndexSpaceID without the chosen axis and leaves this unchanged:
		// (4,2,7).project(1) gives (4,7).
		int[] a1 = this.getCoords();
		int d = a1.length;
		// An axis of dim() or more constructs an IllegalArgumentError and returns this itself,
		// still at full dimensionality, so callers get the same object back instead of a new one.
		if(axis >= d){
			new IllegalArgumentError(1, "axis of projection is beyond the dimensionality of this IndexSpaceID.");
			return this;
		}
		int[] a2 = new int[d-1];
		int j = 0;
		// Copies every coordinate except the axis in order. A negative axis passes the check
		// above, matches no i, and the last copy writes past a2, throwing
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < d; i++){
			if (i!=axis){
				a2[j]=a1[i];
				j++;
			}
		}
		// The result is always an IntegerIndexSpaceID, even when this is a PackedIndexSpaceID.
		return new IntegerIndexSpaceID(a2);
	}
	
	//
	//Comparison Methods
	//

	/**
	 * Test whether this IndexSpaceID is contained by the ISBounds b.
	 * @param b
	 * @return true if this is contained by b (bounds inclusive).
	 */
	public boolean containedBy(ISBounds b){
		int[] coords = refCoords();
		int[] bl = b.getLowerArray();
		int[] bu = b.getUpperArray();
		int d = coords.length;  
		try {
			for(int i = 0; i < d; i++){
				// A coordinate fails when it is outside either bound, and equal to a bound counts
				// as inside. With bounds (4,5)..(6,7), (6,5) is contained and (7,6) is not,
				// because 7 > 6.
				if (bl[i]>coords[i] || bu[i]<coords[i]){
					return false;
				}
			}
		} 
		catch (ArrayIndexOutOfBoundsException e){
			// If the bounds arrays are shorter than this, the method returns false after
			// constructing a DimensionalityError; a partial match never counts as contained.
			new DimensionalityError(1,
					"Argument Bounds has dimensionality that's too low.");
			return false;
		}
		return true;
	}

	/**
	 * Compares coordinate values only, so a PackedIndexSpaceID and an IntegerIndexSpaceID holding
	 * (1,2,3) are equal, while (1,2) and (1,2,0) are not.
	 */
	public boolean equals(Object i) {
		if (i == null) {
			return false;
		}
		// The cast doubles as the type check: any non-IndexSpaceID argument raises
		// ClassCastException, which the catch turns into false.
		try {
			IndexSpaceID isid= (IndexSpaceID) i;
			int[] n2= isid.refCoords();
			int[] n1= this.refCoords();
			int d = n2.length;
			if(d!= n1.length) {
				return false;
			}
			for(int j= 0; j< d; j++) {
				if(n1[j]!= n2[j]) {
					return false;
				}
			}
			return true;
		}
		catch(ClassCastException e) {
			return false;
		}
	}

	/**
	 * Componentwise order, so it is only partial: (1,6) is neither <= nor >= (2,5). Only this
	 * object's coordinate count is checked, so (1,2) <= (1,2,0) is true, and a shorter id goes to
	 * the catch and returns false.
	 */
	public boolean lessThanOrEqual(IndexSpaceID id){
		int[] v0 = this.refCoords();
		int[] v1 = id.refCoords();
		int d = v0.length;
		try {
				for(int i = 0; i < d; i++){
					// Stops at the first axis where this is greater; all remaining axes are
					// skipped.
					if (v0[i]>v1[i]){
						return false;
					}
				}
		}
		catch (ArrayIndexOutOfBoundsException e){
			new DimensionalityError(1,
					"Argument Bounds has dimensionality that's too low.");
			return false;
		}
		return true;
	}

	/**
	 * Mirror of lessThanOrEqual: true when no coordinate of this is smaller than id's, with equal
	 * coordinates allowed on every axis.
	 */
	public boolean greaterThanOrEqual(IndexSpaceID id) {
		int[] v0 = this.refCoords();
		int[] v1 = id.refCoords();
		int d = v0.length;
		try {
				for(int i = 0; i < d; i++) {
					if(v0[i]< v1[i]) {
						return false;
					}
				}
		}
		catch(ArrayIndexOutOfBoundsException e) {
			new DimensionalityError(1,
			"Argument Bounds has dimensionality that's too low.");
			return false;
		}
		return true;
	}
	
	/**
	 * Printing
	 */
	public String toString(){
		// Delegates with an empty indent, so (4,5) prints as <IndexSpaceID (4,5)>.
		return this.toString("");
	}
	
	/**
	 * Puts indent in front of the whole text and reads coordinates through getCoord, so it works
	 * with any storage a subclass uses.
	 */
	public String toString(String indent){
		int d = this.dim();
		String result = new String(indent+"<IndexSpaceID (");
		int i=0;
		// Writes each coordinate but the last followed by a comma, leaving i at d-1 for the
		// closing coordinate below.
		for (; i < d-1; i++){
			result += this.getCoord(i) + ",";
		}
		result += this.getCoord(i) + ")>";
		return result;
	}
	
	/**
	 * Self-test that prints each case as "Should be X-->" with the actual value, so a mismatch has
	 * to be spotted by reading the output; nothing is checked by the program.
	 */
	public static void main(String[] args){
        PackedIndexSpaceID dsid1 = new PackedIndexSpaceID(3);
        PackedIndexSpaceID dsid2 = new PackedIndexSpaceID(-2);
        PackedIndexSpaceID dsid2a = new PackedIndexSpaceID(4);
        PackedIndexSpaceID dsid3 = new PackedIndexSpaceID(4,5);
        PackedIndexSpaceID dsid4 = new PackedIndexSpaceID(new int[]{-3,-7});
        PackedIndexSpaceID dsid5 = new PackedIndexSpaceID(6,7);
        PackedIndexSpaceID dsid6 = new PackedIndexSpaceID(1,1,3);
        PackedIndexSpaceID dsid7 = new PackedIndexSpaceID(new int[]{4,2,7});
        PackedIndexSpaceID dsid8 = new PackedIndexSpaceID(new int[]{-1,-2,-3});
        IndexSpaceID result;
        System.out.println("***********************\n***IndexSpaceID Tests***\n***********************");
        System.out.println("\n***IndexSpaceID Constructor Tests***");
        System.out.println(" 1D IndexSpaceID: Should be (3)-->" + dsid1);
        System.out.println(" 1D IndexSpaceID, Negative axis values: Should be (-2)-->" + dsid2);
        System.out.println(" 2D IndexSpaceID: Should be (4,5)-->" + dsid3);
        System.out.println(" 2D IndexSpaceID: Should be (-3,-7)-->" + dsid4);
        System.out.println(" 3D IndexSpaceID: Should be (1,1,3)-->" + dsid6);
        System.out.println(" 3D IndexSpaceID: Should be (4,2,7)-->" + dsid7);
        System.out.println(" 3D IndexSpaceID: Should be (-1,-2,-3)-->" + dsid8);
        System.out.println();
        System.out.println("\n***IndexSpaceID getCoord Test***");
        System.out.println(" 1D IndexSpaceID: getCoord(0) Should be 3-->" + dsid1.getCoord(0));
        System.out.println(" 1D IndexSpaceID, getCoord(0) Should be -2-->" + dsid2.getCoord(0));
        System.out.println(" 2D IndexSpaceID: getCoord(0) Should be 4-->" + dsid3.getCoord(0));
        System.out.println(" 2D IndexSpaceID: getCoord(1) Should be 5-->" + dsid3.getCoord(1));
        System.out.println(" 2D IndexSpaceID: getCoord(0) Should be -3-->" + dsid4.getCoord(0));
        System.out.println(" 2D IndexSpaceID: getCoord(0) Should be -7-->" + dsid4.getCoord(1));
        System.out.println(" 3D IndexSpaceID: getCoord(0) Should be 4-->" + dsid7.getCoord(0));
        System.out.println(" 3D IndexSpaceID: getCoord(1) Should be 2-->" + dsid7.getCoord(1));
        System.out.println(" 3D IndexSpaceID: getCoord(2) Should be 7-->" + dsid7.getCoord(2));
        System.out.println(" 3D IndexSpaceID: getCoord(0)     Should be -1-->" + dsid8.getCoord(0));
        System.out.println(" 3D IndexSpaceID: getCoord(1) Should be -2-->" + dsid8.getCoord(1));
        System.out.println(" 3D IndexSpaceID: getCoord(2) Should be -3-->" + dsid8.getCoord(2));
        System.out.println();
        
        System.out.println("\n***IndexSpaceID setCoord Test***");
        // setCoord belongs to PackedIndexSpaceID; these lines overwrite single axes and read them
        // back, including writing a negative value next to another negative one.
        dsid1.setCoord(0,14);
        System.out.println(" 1D IndexSpaceID: setCoord(0) Should be 14-->" + dsid1.getCoord(0));
        dsid1.setCoord(0,-5);
        System.out.println(" 1D IndexSpaceID, setCoord(0) Should be -5-->" + dsid1.getCoord(0));
        dsid3.setCoord(0, 8);
        System.out.println(" 2D IndexSpaceID: setCoord(0) Should be 8-->" + dsid3.getCoord(0));
        dsid3.setCoord(1, 17);
        System.out.println(" 2D IndexSpaceID: setCoord(1) Should be 17-->" + dsid3.getCoord(1)); 
        dsid4.setCoord(0, -11);
        System.out.println(" 2D IndexSpaceID: setCoord(0) Should be -11-->"  + dsid4.getCoord(0));
        dsid4.setCoord(1, -54);
        System.out.println(" 2D IndexSpaceID: setCoord(1) Should be -54-->" + dsid4.getCoord(1));
        System.out.println(" 2D IndexSpaceID: (Negative Overwrite) getCoord(0) Should be -11-->" + dsid4.getCoord(0));
        dsid7.setCoord(0, 12);
        System.out.println(" 3D IndexSpaceID: setCoord(0) Should be 12-->" + dsid7.getCoord(0));
        dsid7.setCoord(1, 23);
        System.out.println(" 3D IndexSpaceID: setCoord(1) Should be 23-->" + dsid7.getCoord(1));
        dsid7.setCoord(2, 9);
        System.out.println(" 3D IndexSpaceID: setCoord(2) Should be 9-->" + dsid7.getCoord(2));
        dsid8.setCoord(0,-7);
        System.out.println(" 3D IndexSpaceID: setCoord(0) Should be -7-->" + dsid8.getCoord(0) );
        dsid8.setCoord(1,-12);
        System.out.println(" 3D IndexSpaceID: setCoord(1) Should be -12-->" + dsid8.getCoord(1) );
        dsid8.setCoord(2,-27);
        System.out.println(" 3D IndexSpaceID: setCoord(2) Should be -27-->" + dsid8.getCoord(2) );
        System.out.println(" 3D IndexSpaceID: (Negative Overwrite) getCoord(0) Should be -7-->" + dsid8.getCoord(0));
        System.out.println(" 3D IndexSpaceID: (Negative Overwrite) getCoord(1) Should be -12-->" + dsid8.getCoord(1));
        // Rebuilds the operands changed by the setCoord tests so the arithmetic tests below start
        // from the constructor values again; dsid2, dsid2a, dsid5 and dsid6 were not touched and
        // are reused as they are.
        dsid1 = new PackedIndexSpaceID(3);
        dsid3 = new PackedIndexSpaceID(4,5);
        dsid4 = new PackedIndexSpaceID(-3,-7);
        dsid7 = new PackedIndexSpaceID(new int[]{4,2,7});
        dsid8 = new PackedIndexSpaceID(-1,-2,-3);
        System.out.println();
        System.out.println("\n***IndexSpaceID Addition Test***");
        // Each case works on a copyID, so the destructive add and subtract leave dsid1, dsid3 and
        // the others unchanged for the next case.
        result = dsid1.copyID();
        result.add(dsid2);
        System.out.println(" 1D IndexSpaceID: (3) + (-2) Should be (1)-->" + result);
        result = dsid1.copyID();
        result.add(dsid2a);
        System.out.println(" 1D IndexSpaceID: (3) + (4) Should be (7)-->" + result );
        result = dsid3.copyID();
        result.add(dsid5);
        System.out.println(" 2D IndexSpaceID: (4,5) + (6,7) Should be (10,12)-->" + result);
        result = dsid3.copyID();
        result.add(dsid4);
        System.out.println(" 2D IndexSpaceID: (4,5) + (-3,-7) Should be (1,-2)-->" + result);  
        result = dsid6.copyID();
        result.add(dsid7);
        System.out.println(" 3D IndexSpaceID: (1,1,3) + (4,2,7) Should be (5,3,10)-->" + result);
        result = dsid7.copyID();
        result.add(dsid8);
        System.out.println(" 3D IndexSpaceID: (4,2,7) + (-1,-2,-3) Should be (3,0,4)-->" + result);
        System.out.println();
        System.out.println("***IndexSpaceID Subtraction Test***");
        result = dsid2a.copyID();
        result.subtract(dsid1);
        System.out.println(" 1D IndexSpaceID: (4) - (3) Should be (1)-->" + result);
        result = dsid1.copyID();
        result.subtract(dsid2);
        System.out.println(" 1D IndexSpaceID: (3) - (-2) Should be (5)-->" + result );
        result = dsid5.copyID();
        result.subtract(dsid3);
        System.out.println(" 2D IndexSpaceID: (6,7) - (4,5) Should be (2,2)-->" + result);
        result = dsid5.copyID();
        result.subtract(dsid4);
        System.out.println(" 2D IndexSpaceID: (6,7) - (-3,-7) Should be (9,14)-->" + result);  
        result = dsid7.copyID();
        result.subtract(dsid6);
        System.out.println(" 3D IndexSpaceID: (4,2,7) - (1,1,3) Should be (3,1,4)-->" + result);
        result = dsid8.copyID();
        result.subtract(dsid6);
        System.out.println(" 3D IndexSpaceID: (-1,-2,-3) - (1,1,3) Should be (-2,-3,-6)-->" + result);
        System.out.println(); 
        System.out.println("\n***IndexSpaceID containedBy() Test***");
        // Bounds are built from a lower and an upper IndexSpaceID, and the cases below test inside
        // points, both inclusive edges, and points just outside on each side.
        ISBounds db = new ISBounds(dsid2,dsid2a);  // Should be 1D Bounds((-2),(4));
        System.out.println(" 1D (3) containedBy {(-2),(4)} should be true-->" + dsid1.containedBy(db));
        result = new PackedIndexSpaceID(-2);
        System.out.println(" 1D (-2) containedBy {(-2),(4)} should be true-->" + result.containedBy(db));
        result = new PackedIndexSpaceID(-3);
        System.out.println(" 1D (-3) containedBy {(-2),(4)} should be false-->" + result.containedBy(db));
        db = new ISBounds(dsid1,dsid2a);  // Should be 1D Bounds((3),(4));
        System.out.println(" 1D (-2) containedBy {(3),(4)} should be false-->" + dsid2.containedBy(db));
        result = new PackedIndexSpaceID(5);
        System.out.println(" 1D (5) containedBy {(3),(4)} should be false-->" + result.containedBy(db));
        result = new PackedIndexSpaceID(4);
        System.out.println(" 1D (4) containedBy {(3),(4)} should be true-->" + result.containedBy(db));
        result = new PackedIndexSpaceID(3);
        System.out.println(" 1D (3) containedBy {(3),(4)} should be true-->" + result.containedBy(db));
        db = new ISBounds(dsid3,dsid5);  // Should be 2D Bounds((4,5),(6,7));
        result = new PackedIndexSpaceID(5,5);
        System.out.println(" 2D (5,5) containedBy {(4,5),(6,7)} should be true-->" + result.containedBy(db));
        result = new PackedIndexSpaceID(5,6);
        System.out.println(" 2D (5,6) containedBy {(4,5),(6,7)} should be true-->" + result.containedBy(db));        
        result = new PackedIndexSpaceID(5,7);
        System.out.println(" 2D (5,7) containedBy {(4,5),(6,7)} should be true-->" + result.containedBy(db));  
        result= new PackedIndexSpaceID(4,6);
        System.out.println(" 2D (4,6) containedBy {(4,5),(6,7)} should be true-->" + result.containedBy(db));
        result= new PackedIndexSpaceID(6,6);
        System.out.println(" 2D (4,6) containedBy {(4,5),(6,7)} should be true-->" + result.containedBy(db));
        result= new PackedIndexSpaceID(4,5);
        System.out.println(" 2D (4,5) containedBy {(4,5),(6,7)} should be true-->" + result.containedBy(db));
        result= new PackedIndexSpaceID(6,7);
        System.out.println(" 2D (6,7) containedBy {(4,5),(6,7)} should be true-->" + result.containedBy(db));
        result= new PackedIndexSpaceID(4,7);
        System.out.println(" 2D (4,7) containedBy {(4,5),(6,7)} should be true-->" + result.containedBy(db));
        result= new PackedIndexSpaceID(6,5);
        System.out.println(" 2D (6,5) containedBy {(4,5),(6,7)} should be true-->" + result.containedBy(db));
        result= new PackedIndexSpaceID(-1,6);
        System.out.println(" 2D (-1,6) containedBy {(4,5),(6,7)} should be false-->" + result.containedBy(db));
        result= new PackedIndexSpaceID(7,6);
        System.out.println(" 2D (-1,6) containedBy {(4,5),(6,7)} should be false-->" + result.containedBy(db));  
        db = new ISBounds(new PackedIndexSpaceID(-2,-3),new PackedIndexSpaceID(1,4)); // Should be 2D Bounds((-2,-3),(1,4));        
        result = new PackedIndexSpaceID(-3,0);
        System.out.println(" 2D (-3,0) containedBy {(-2,-3),(1,4)} should be false-->" + result.containedBy(db)); 
        result= new PackedIndexSpaceID(-2,-4);
        System.out.println(" 2D (-2,-4) containedBy {(-2,-3),(1,4)} should be false-->" + result.containedBy(db));       
        db = new ISBounds(dsid6,dsid7);  // Should be 3D Bounds((1,1,3),(4,2,7));	
        result = new PackedIndexSpaceID(3,1,4);
        System.out.println(" 3D (3,1,4) containedBy {(1,1,3),(4,2,7)} should be true-->" + result.containedBy(db));
        result = new PackedIndexSpaceID(1,1,4);
        System.out.println(" 3D (1,1,4) containedBy {(1,1,3),(4,2,7)} should be true-->" + result.containedBy(db));
        result = new PackedIndexSpaceID(3,2,7);
        System.out.println(" 3D (3,2,7) containedBy {(1,1,3),(4,2,7)} should be true-->" + result.containedBy(db));
        result = new PackedIndexSpaceID(3,1,7);
        System.out.println(" 3D (3,1,7) containedBy {(1,1,3),(4,2,7)} should be true-->" + result.containedBy(db));
        result = new PackedIndexSpaceID(3,1,4);
        System.out.println(" 3D (3,1,4) containedBy {(1,1,3),(4,2,7)} should be true-->" + result.containedBy(db));
        result = new PackedIndexSpaceID(1,1,4);
        System.out.println(" 3D (1,1,4) containedBy {(1,1,3),(4,2,7)} should be true-->" + result.containedBy(db));
        result = new PackedIndexSpaceID(3,2,7);
        System.out.println(" 3D (3,2,7) containedBy {(1,1,3),(4,2,7)} should be true-->" + result.containedBy(db));
        result = new PackedIndexSpaceID(3,1,7);
        System.out.println(" 3D (3,1,7) containedBy {(1,1,3),(4,2,7)} should be true-->" + result.containedBy(db));
        result = new PackedIndexSpaceID(5,1,7);
        System.out.println(" 3D (5,1,7) containedBy {(1,1,3),(4,2,7)} should be false-->" + result.containedBy(db));
        result = new PackedIndexSpaceID(0,1,7);
        System.out.println(" 3D (0,1,7) containedBy {(1,1,3),(4,2,7)} should be false-->" + result.containedBy(db));
        result = new PackedIndexSpaceID(2,1,8);
        System.out.println(" 3D (2,1,8) containedBy {(1,1,3),(4,2,7)} should be false-->" + result.containedBy(db));
        result = new PackedIndexSpaceID(2,-3,6);
        System.out.println(" 3D (2,-3,6) containedBy {(1,1,3),(4,2,7)} should be false-->" + result.containedBy(db));
        
        //Testing assign
        System.out.println("******Assign Tests*******");
        // Declared as IndexSpaceID so the next call uses the final assign(IndexSpaceID), copying
        // coordinates across the two storage subclasses.
        IndexSpaceID pid = new PackedIndexSpaceID(1,2,3);
        IndexSpaceID iid = new IntegerIndexSpaceID(5,6,7);
        pid.assign(iid);
        System.out.println("After pid.assign(iid), pid should be (5,6,7)-->" + pid);
        // Resets pid through assign(int[]) before copying it into iid to test the opposite
        // direction.
        pid.assign(new int[] {1,2,3});
        iid.assign(pid);
        System.out.println("After iid.assign(pid), iid should be (1,2,3)-->" + iid);
        
        // Same-subclass assignments for both storage kinds, after the mixed cases above.
        PackedIndexSpaceID pid2 = new PackedIndexSpaceID(1,2,3);
        PackedIndexSpaceID pid3 = new PackedIndexSpaceID(5,6,7);
        pid2.assign(pid3);
        System.out.println("After pid2.assign(pid3), pid2 should be (5,6,7)-->" + pid2);

        IntegerIndexSpaceID iid2 = new IntegerIndexSpaceID(1,2,3);
        IntegerIndexSpaceID iid3 = new IntegerIndexSpaceID(5,6,7);
        iid2.assign(iid3);
        System.out.println("After iid2.assign(iid3), iid2 should be (5,6,7)-->" + iid2);
	}
}
