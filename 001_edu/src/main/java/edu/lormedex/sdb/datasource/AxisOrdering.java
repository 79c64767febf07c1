package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.DimensionalityError;
import edu.lormedex.sdb.common.IllegalArgumentError;

/** AxisOrdering designates an ordering of axes within an IndexSpaceID.
 *  It is used as a building block to designate the layout of a flat, interleaved data
 *  source.  For example,ISAxisOrdering can hold the orderings necessary for BSQ, BIL,
 *  or BIP interleaved data.
 *
 *  The ordering classifies each of the axes with an integer -- the most significant axis
 *  is specified first and the least significant axis is specified last.  An ISAxisOrdering
 *  can be thought of as a list of axes, listed most significant first.
 *
 *  A major purpose of AxisOrdering is to be able to get the numeric offset of an IndexSpaceID.
 *  For example if an IndexSpaceID actually referenced a datum, this would result in the datum's
 *  position in a flat, sequential list.
 */ 
public class
AxisOrdering
	implements Cloneable {

    // The ordering is referred to internally just as a count of the axes.
    //  For an IndexSpaceID, this is a count of coords too.
    //  AxisOrdering is for translating these indexes into external indexes.

    // Ordering in the array is from most significant to least significant.
    //
    protected int[] ordering;

    /** Constructs an AxisOrdering with a natural ordering -- the natural ordering places
     *  the last-numbered axes in their natural position.
     *  @param size The number of the axes to be ordered: zero through (size-1)
     */
    public
    AxisOrdering(int size) {
	if (size <= 0) new IllegalArgumentError(
	    0,
	    "The size argument must be greater than zero.");
	// Natural ordering: axis 0 is most significant and axis size-1 is least significant.
	ordering = new int[size];
	for (int i = 0; i < size; i++)
	    ordering[i] = i;
    }

    /** Constructs an AxisOrdering with a specified ordering.
     *  @param o the int[] to initialize the object.  The array should contain a permutation
     *  of the integers 0 to (o.length-1).  The first element of the array indicates the axis
     *  number of the most significant axis and the last element of the array indicates the 
     *  least significant axis number.
     */
    public
    AxisOrdering(int[] o) {

	// Starts true so the check loop is entered.
	boolean found = true;

	if (o == null)
	    new IllegalArgumentError(0,
		"Can't create AxisOrdering with null array.");

	// Cloned so that later changes to the caller's array do not alter this ordering.
	ordering = (int[])o.clone();

	// Error if integers duplicated or skipped.
	for (int i = 0; i < ordering.length && found; i++) {
	    found = false;
	    for (int j = 0; j < ordering.length; j++) {
		found = found || ordering[j] == i;
	    }
	}
	if (!found)
	    new IllegalArgumentError(0,
		"***Error in AxisOrdering(int []). Axis list contains duplicates or is incomplete.");
    }

    /** Sets the axis partitioning so that the specified axis is less significant than all others.
     */
    public void
    setLeastSignificantAxis(int axis) {

	// Swaps rather than shifts: the old least significant axis takes the requested axis's place.
	// Example: {2,0,1} with axis 2 gives {1,0,2}.
	int currentLSAPosition = ordering.length-1;
	int currentLSA = ordering[currentLSAPosition];

	// Find the axis internally.

	int d = ordering.length;
	int axisPosition = -1;	// Stays -1 if the axis is not found, so the swap below fails.
	for (int i = 0; i < d; i++) {
	    if (ordering[i] == axis)
		axisPosition = i;
	}

	int temp = ordering[axisPosition];
	ordering[axisPosition] = currentLSA;
	ordering[currentLSAPosition] = temp;
    }


    /** Sets the axis partitioning so that the specified axis is more significant than all others.
     */
    public void
    setMostSignificantAxis(int axis) {

	// Swaps with the current first entry. Example: {2,0,1} with axis 1 gives {1,0,2}.
	int currentMSAPosition = 0;
	int currentMSA = ordering[currentMSAPosition];

	// Find the axis internally.

	int d = ordering.length;
	int axisPosition = -1;	// Stays -1 if the axis is not found, so the swap below fails.
	for (int i = 0; i < d; i++) {
	    if (ordering[i] == axis)
		axisPosition = i;
	}

	int temp = ordering[axisPosition];
	ordering[axisPosition] = currentMSA;
	ordering[currentMSAPosition] = temp;
    }

    /** Makes axis weights for these dimensions -- this is equivalent to finding the associated
     *  IndexSpaceID and calling makeAxisWeights on it.
     */
    public long[]
    makeAxisWeights(ISBounds bounds) {

	// The least significant axis gets weight 1, and each more significant axis gets the product of
	// the sizes of all less significant axes. Example: ordering {2,0,1} with dimensions {10,20,30}
	// gives weights {20,1,200}.
	int d = ordering.length;

	int[] dimensions = bounds.getDimensions(new int[d]);

	long[] axisWeights = new long[ordering.length];

	try {
	    long product = 1;
	    for (int i = d - 1; i >= 0; i--) {
		int axis = ordering[i];
		axisWeights[axis] = product;
		product *= dimensions[axis];
	    }
	}
	catch (ArrayIndexOutOfBoundsException e) {
	    new DimensionalityError (1,
		"Dimensionalities of ISBounds argument and AxisOrdering do not match.");
	}

	return axisWeights;
    }

    /** Makes axis weights for these dimensions -- this is equivalent to finding the associated
     *  IndexSpaceID and calling makeAxisWeights on it.
     */
    public long[]
    makeAxisWeights(IndexSpaceID dimensionsID) {

	int d = ordering.length;

	int[] dimensions = dimensionsID.refCoords();

	long[] axisWeights = new long[ordering.length];

	try {
	    long product = 1;
	    for (int i = d - 1; i >= 0; i--) {
		int axis = ordering[i];
		axisWeights[axis] = product;
		product *= dimensions[axis];
	    }
	}
	catch (ArrayIndexOutOfBoundsException e) {
	    new DimensionalityError (1,
		"Dimensionalities of IndexSpaceID argument and AxisOrdering do not match.");
	}

	return axisWeights;
    }

    /** Makes axis weights for these dimensions.
     *  @returns a long[] for use in calculating offsets in the data generated by the
     *  callee for an array with given dimensions.
     *
     *  @param dimensions the dimensions of the input -- the same dimensions as an IndexSpaceID of
     *  the same dims as this AxisOrdering.
     */
    public long[]
    makeAxisWeights(int[] dimensions) {

	int d = ordering.length;

	long[] axisWeights = new long[ordering.length];

	try {
	    long product = 1;
	    for (int i = d - 1; i >= 0; i--) {
		int axis = ordering[i];
		axisWeights[axis] = product;
		product *= dimensions[axis];
	    }
	}
	catch (ArrayIndexOutOfBoundsException e) {
	    new DimensionalityError (0,
		"Dimensionalities of int[] argument and this AxisOrdering do not match.");
	}

	return axisWeights;
    }


    /** Makes axis weights for these dimensions.
     *  @returns a long[] for use in calculating offsets in the data generated by the
     *  callee for an array with given dimensions.
     *
     *  @param dimensions the dimensions of the input -- the same dimensions as an IndexSpaceID of
     *  the same dims as this AxisOrdering.
     */
    public long[]
    makeAxisWeights(long[] dimensions) {

	int d = ordering.length;

	long[] axisWeights = new long[ordering.length];

	try {
	    long product = 1;
	    for (int i = d - 1; i >= 0; i--) {
		int axis = ordering[i];
		axisWeights[axis] = product;
		product *= dimensions[axis];
	    }
	}
	catch (ArrayIndexOutOfBoundsException e) {
	    new DimensionalityError (0,
		"Dimensionalities of int[] argument and this AxisOrdering do not match.");
	}

	return axisWeights;
    }

    /** Computes the offset of the given IndexSpaceID given the ordering and this ordering's
     *  already-computed axis weights.  If it is to be used for many offsets, the axis weights should
     *  be stored locally instead of recomputing them every time.
     */
    public final static long
    computeOffset(IndexSpaceID dsid, long[] axisWeights) {
	// Offset is the sum of coords[i]*axisWeights[i]. Example: weights {20,1,200} and coords
	// {5,4,2} give 100+4+400 = 504. Coordinates beyond axisWeights.length are ignored.
	int d = axisWeights.length;
	long offset = 0;
	int[] coords = dsid.refCoords();

	try {
	    for (int i = 0; i < d; i++)
		offset += coords[i] * axisWeights[i];
	}
	catch(ArrayIndexOutOfBoundsException e) {
	    new DimensionalityError (1, "ID argument has wrong dimensionality.");
	}
	return offset;
    }

    /** Computes the offset of the given IndexSpaceID given the ordering and this ordering's
     *  already-computed axis weights.  If it is to be used for many offsets, the axis weights should
     *  be stored locally instead of recomputing them every time.
     */
    public final static long
    computeOffset(int[] coords, long[] axisWeights) {
	int d = axisWeights.length;
	long offset = 0;

	try {
	    for (int i = 0; i < d; i++)
		offset += coords[i] * axisWeights[i];
	}
	catch(ArrayIndexOutOfBoundsException e) {
	    new DimensionalityError (1, "Coords argument has wrong dimensionality.");
	}
	return offset;
    }

    /** Computes the coordinates of the given offset into the given buffer given the ordering and this ordering's
     *  already-computed axis weights.  If it is to be used for many offsets, the axis weights should
     *  be stored locally instead of recomputing them every time.
     *  @param offset The offset into the flat space.
     *  @param coords The coordinates are placed into this array argument
     *  @params axisWeights, an array containing weightings for each of the axes.
     *
     */
    public final void
    computeCoords(long offset, int[] coords, int[] axisWeights) {
	// Inverse of computeOffset: axes are taken from most to least significant, dividing out each
	// weight and keeping the remainder. Example: 504 with weights {20,1,200} gives axis 2 = 2,
	// remainder 104; axis 0 = 5, remainder 4; axis 1 = 4.
	int d = axisWeights.length;

	try {
	    for (int i = 0; i < d; i++) {
		int axis = ordering[i];
		coords[axis] = (int)(offset / axisWeights[axis]);
		offset -= coords[axis] * axisWeights[axis];
	    }
	}
	catch(ArrayIndexOutOfBoundsException e) {
	    new DimensionalityError (0,
		"Dimensionalities of coords and axisWeights arguments do not match.");
	}
    }


    /** Computes the coordinates of the given offset into the given buffer given the ordering and this ordering's
     *  already-computed axis weights.  If it is to be used for many offsets, the axis weights should
     *  be stored locally instead of recomputing them every time.
     *  @param offset The offset into the flat space.
     *  @param coords The coordinates are placed into this array argument
     *  @params axisWeights, an array containing weightings for each of the axes.
     *
     */
    public final void
    computeCoords(long offset, int[] coords, long[] axisWeights) {
	int d = axisWeights.length;

	try {
	    for (int i = 0; i < d; i++) {
		int axis = ordering[i];
		coords[axis] = (int)(offset / axisWeights[axis]);
		offset -= coords[axis] * axisWeights[axis];
	    }
	}
	catch(ArrayIndexOutOfBoundsException e) {
	    new DimensionalityError (0,
		"Dimensionalities of coords and axisWeights arguments do not match.");
	}
    }

    /** Returns the nth axis of the ordering.
     *  For example, for a 3D ISAxisOrdering with {2, 0, 1}, getAxis(1) returns a 0.
     *
     *  @param index axis index in list of axes.
     */
    public final int getAxis(int index) { return ordering[index]; }

    /** Returns the number of ordered axes.
     */
    public final int dim() { return ordering.length; }

    /** Returns the least significant axis.
     */
    public final int getLeastSignificantAxis() { return ordering[ordering.length-1]; }

    /** Returns the most significant axis.
     */
    public final int getMostSignificantAxis() { return ordering[0]; }

    /** Returns the Nth least significant axis counting the least significant as the zeroth.
     *  @return the Nth least significant axis counting the least significant as the zeroth.
     *  @param n the index of the axis in order of significance, counting least significant as zero.
     *  If n is set such that there is no nth axis, an error is reported and zero is returned.
     */
    public final int
    getNthLeastSignificantAxis(int n) {
	try {
	    // n = 0 gives the last entry, and n = dim()-1 gives the first.
	    return this.ordering[ordering.length - (n+1)];
	}
	catch (ArrayIndexOutOfBoundsException e) {
	    new DimensionalityError(1, "Value for N is out of bounds.");
	    return 0;
	}
    }

    /** Returns a separate copy of this AxisOrdering.
     */
    public final AxisOrdering copy() {
	return (AxisOrdering)clone();
    }

    /** Returns a separate copy of this AxisOrdering.
     */
    public Object clone() {
	// The private constructor skips validation of an ordering already known to be valid. The array
	// is cloned so the copies stay independent.
	AxisOrdering newOrdering = new AxisOrdering();
	newOrdering.ordering = (int[]) this.ordering.clone();
	return newOrdering;
    }

    private
    AxisOrdering() {
    }

    public String toString() {
	return toString("");
    }

    public String toString(String indent) {
	int d = ordering.length;
	StringBuffer result = new StringBuffer(indent + "AxisOrdering: {");
	int i;
	// Commas go between entries only; the last entry is appended after the loop.
	for (i = 0; i < d-1; i++) {
	    result.append(this.ordering[i]);
	    result.append(",");
	}
	result.append(this.ordering[i]);
	result.append("}");
	return new String(result);
    }


    /**
     * Round-trip check: weights for {2,0,1} over 10x10x10 are {10,1,100}, so {5,4,2} maps to 254,
     * and computeCoords should give {5,4,2} back.
     */
    public static void main(String[] arg) {
	System.out.println("\n\n***AxisOrdering Tests***\n");
	AxisOrdering ao = new AxisOrdering(new int[] {2, 0, 1 });
	ISBounds isb = new ISBounds(new int[] { 10, 10, 10 });
	long[] aw = ao.makeAxisWeights(isb);

	int[] coords = { 5, 4, 2 };
	long offset = AxisOrdering.computeOffset(coords, aw);
	int[] coords2 = new int[3];
	ao.computeCoords(offset, coords2, aw);

	System.out.println("coords={" + coords[0] + ", " + coords[1] + ", " + coords[2] + "}");
	System.out.println("coords2={" + coords2[0] + ", " + coords2[1] + ", " + coords2[2] + "}");
    }
}
