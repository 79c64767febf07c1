package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Bounds;
import edu.lormedex.sdb.common.DimensionalityError;
import edu.lormedex.sdb.common.DimensionalityException;
import edu.lormedex.sdb.common.IllegalArgumentError;
import edu.lormedex.sdb.common.SDBError;

import java.io.Serializable;

/**
 * *********************************************************************
 * ISBounds - Defines a subsection of an IndexSpaceID.
 * ********************************************************************
 */
public class ISBounds extends Bounds implements Cloneable, Serializable {
    /**
     * Serialized instances carry the lower and upper arrays. Renaming or retyping those fields
     * stops existing serialized data from reading back under this fixed id.
     */
    private static final long serialVersionUID = 0L;
    //
    // Instance properties
    //
    protected int[] lower;
    /**
     * Together with lower, this holds one entry per axis, and the two arrays must stay the same
     * length because dim() looks only at lower. Each axis spans the inclusive range
     * lower[i]..upper[i], so its extent is upper[i] - lower[i] + 1. Example: 0..7 has extent 8.
     */
    protected int[] upper;

    /**
     * Creates a bounds spanning the two corners; the coordinates are
     * sorted per axis into lower and upper.
     */
    public ISBounds(IndexSpaceID corner1, IndexSpaceID corner2) {
        // The corners may be given in any order. Each axis is sorted separately. Example: (2,3)
        // and (0,7) give lower (0,3) and upper (2,7).
        int d = corner1.dim();
        if (d == corner2.dim()) {
            lower = new int[d];
            upper = new int[d];
            int c1Value;
            int c2Value;
            int[] c1 = corner1.refCoords();
            int[] c2 = corner2.refCoords();
            for (int i = 0; i < d; i++) {
                c1Value = c1[i];
                c2Value = c2[i];
                if (c1Value <= c2Value) {
                    lower[i] = c1Value;
                    upper[i] = c2Value;
                } else {
                    lower[i] = c2Value;
                    upper[i] = c1Value;
                }
            }
        } else {
            new DimensionalityError(0,
                    "Can't create ISBounds with two corners of different dimensionality.");
        }
    }

    /**
     * Provides an index space which spans the bounds of the specified dimensions
     * starting from the origin.
     *
     * @param dimensions   the array of positive integers specify the size of this
     *                     dimension in biased integers, counted from 0:  {3,4,5,6,2} represents an
     *                     index space bounded by coordinates (0:2, 0:3, 0:4, 0:5, 0:1)
     */
    public ISBounds(IndexSpaceID dimensions) {
        int d = dimensions.dim();
        lower = new int[d];
        upper = new int[d];
        int[] dimensionsArray = dimensions.refCoords();
        for (int i = 0; i < lower.length; i++) {
            lower[i] = 0;
            // Negative sizes are used by magnitude. A size of 0 gives upper -1, an empty axis
            // whose volume() factor is 0. Example: {3,4} gives (0:2, 0:3).
            upper[i] = Math.abs(dimensionsArray[i]) - 1;
        }
    }

    /**
     * Provides an index space which spans the bounds of the specified dimensions
     * starting from the origin.
     * Values less than 1 are replaced by 1 in the argument array.
     *
     * @param dimensions the array of positive integers specify the size of this
     *                   dimension in biased integers, counted from 0:  {3,4,5,6,2} represents an
     *                   index space bounded by coordinates (0:2, 0:3, 0:4, 0:5, 0:1)
     */
    public ISBounds(int[] dimensions) {
        int d = dimensions.length;
        lower = new int[d];
        upper = new int[d];
        for (int i = 0; i < lower.length; i++) {
            lower[i] = 0;
            // Values of 0 or less are overwritten with 1 in the caller's own array. So the abs
            // below always sees at least 1, and that axis becomes 0:0.
            if (dimensions[i] <= 0) {
                new IllegalArgumentError(1, "Dimensions Array contains value less than 1 at position: " +
                        i);
                dimensions[i] = 1;
            }
            upper[i] = Math.abs(dimensions[i]) - 1;
        }
    }

    /**
     * Constructs an ISBounds object from copies of the specified lower and upper bounds.
     * The bounds must be of the same dimensionality.
     *
     * @param lower the lower point of the region
     * @param upper the higher point of the region
     */
    public ISBounds(int[] lower, int[] upper) {
        if (lower.length != upper.length) {
            new DimensionalityError(1,
                    "Can't create ISBounds with two corners of different dimensionality.");
        } else {
            // The fields receive copies, so later writes to the argument arrays do not affect this
            // bounds.
            this.lower = new int[lower.length];
            this.upper = new int[lower.length];
            System.arraycopy(lower, 0, this.lower, 0, lower.length);
            System.arraycopy(upper, 0, this.upper, 0, lower.length);
        }
    }

    /**
     * makes a copy of a ISBounds
     *
     * @param bounds copies the ISBounds
     */
    public ISBounds(ISBounds bounds) {
        // getLowerArray()/getUpperArray() return the live arrays, so the copy made by the array
        // constructor keeps the new bounds independent of the source.
        this(bounds.getLowerArray(), bounds.getUpperArray());
    }

    /**
     * The arrays start zero-filled. Callers fill both corners afterwards.
     */
    protected ISBounds(int dimensionality) {
        lower = new int[dimensionality];
        upper = new int[dimensionality];
    }

    /**
     * Creates a bounds from an array holding the lower coordinates
     * followed by the upper coordinates.
     *
     * @param dim    the number of dimensions in the bounds object
     * @param bounds - an array containing the bounds
     */
    public ISBounds(int dim, int[] bounds) {
        // Both arrays are allocated before the length check, so they exist whatever the check
        // finds. Example: dim 2 with {1,2,5,6} gives lower (1,2) and upper (5,6).
        this.lower = new int[dim];
        this.upper = new int[dim];
        if (bounds.length != 2 * dim) {
            new SDBError(1, "ISBounds( int, int[]) error:  array length must be exactly 2 * dimensionality.");
        } else {
            for (int i = 0; i < dim; i++) {
                lower[i] = bounds[i];
                upper[i] = bounds[i + dim];
            }
        }
    }

    /* Same as createAtOrigin( IndexSpaceID ). */
    public static ISBounds newBoundsAtOrigin(IndexSpaceID id) {
        // Unlike ISBounds(IndexSpaceID), the coordinates become the upper corner as they are, with
        // no -1. Example: id (3,4) gives (0,0)-(3,4) with volume 20, while ISBounds(id) gives
        // (0,0)-(2,3) with volume 12.
        return new ISBounds(new int[id.dim()], (int[]) id.refCoords().clone());
    }

    /**
     * Returns a new ISBounds with the lower bound at the origin
     * and the upper bound at a copy of the coordinates of id.
     */
    public static ISBounds createAtOrigin(IndexSpaceID id) {
        // The coordinates are the inclusive upper corner, not a size. Example: id (3,4) gives
        // (0,0)-(3,4).
        return new ISBounds(new int[id.dim()], (int[]) id.refCoords().clone());
    }

    /**
     * return a new ISBounds with the specified upper bound
     * and a lower bound at the origin.
     */
    static ISBounds newBoundsAtOrigin(int[] coords) {
        return createAtOrigin(coords);
    }

    /**
     * Returns a new ISBounds with the lower bound at the origin
     * and the specified upper bound.
     */
    public static ISBounds createAtOrigin(int[] coords) {
        // The constructor copies coords, so later changes to the caller's array do not move this
        // bounds.
        return new ISBounds(new int[coords.length], coords);
    }

    /**
     * @param shape  - bounds whose size in each dimension is used
     * @param center - center of the ISBounds
     * @return Input shape with it's center moved to specified coords
     */
    public static ISBounds createCentered(ISBounds shape, IndexSpaceID center) {
        // The shape is the extent (upper - lower + 1), so the centered result keeps the size of
        // the given bounds wherever it was placed.
        return createCentered(shape.getDimensions().getCoords(), center.getCoords());
    }

    public static ISBounds createCentered(IndexSpaceID shape, IndexSpaceID center) {
        return createCentered(shape.getCoords(), center.getCoords());
    }

    /**
     * Creates a bounds with a particular shape centered around a specified point.
     *
     * @param shape  The desired size of the new Bounds.
     * @param center The position that should be at the center of the Bounds.
     * @return A Bounds of the specified shape and center point.
     */
    public static ISBounds createCentered(int[] shape, int[] center) {
        int d = shape.length;
        ISBounds bounds = new ISBounds(d);
        for (int i = 0; i < d; i++) {
            // Puts the center at lower + shape / 2, matching moveCenterTo. Example: shape 8 and
            // center 7 give lower 3 and upper 10. Shape 5 and center 3 give lower 1 and upper 5.
            bounds.lower[i] = center[i] - (shape[i] / 2);
            bounds.upper[i] = bounds.lower[i] + shape[i] - 1;
        }
        return bounds;
    }

    /**
     * returns a ISBounds with same shape and size as this ISBounds, but with lower left
     * at the specified coords.
     * This is essentialy a static form of moveTo that lets the source be its mover.
     *
     * @param lower the new lower left corner of the copy of this ISBounds.
     */
    final public ISBounds copyTo(IndexSpaceID lower) {
        try {
            int[] upperArray = new int[lower.dim()];
            for (int i = 0; i < lower.dim(); i++) {
                // The new upper is the given lower plus this bounds' upper - lower per axis.
                // Example: (1,1)-(6,6) copied to (6,6) gives (6,6)-(11,11). The loop follows the
                // argument's dimensionality, so axes of this bounds beyond it are dropped.
                upperArray[i] = lower.getCoord(i) + this.upper[i] - this.lower[i];
            }
            return new ISBounds(lower.refCoords(), upperArray);
        } catch (ArrayIndexOutOfBoundsException e) {
            new DimensionalityError(0, "ISBounds.copyTo( ISID ) failed on dimensionality mismatch");
        }
        return null;
    }

    /**
     * Returns a ISBounds with same shape and size as this ISBounds, but with lower left
     * at the specified coords.
     * This is essentially a static form of moveTo that lets the source be its mover.
     * <p/>
     * See copyTo( ISID lower )
     *
     * @param lower Coordinates of the new lower left corner.
     */
    final public ISBounds copyTo(int[] lower) {
        try {
            int[] upperArray = new int[lower.length];
            for (int i = 0; i < lower.length; i++) {
                // Same rule as copyTo(IndexSpaceID). The result has lower.length axes.
                upperArray[i] = lower[i] + this.upper[i] - this.lower[i];
            }
            return new ISBounds(lower, upperArray);
        } catch (ArrayIndexOutOfBoundsException e) {
            new DimensionalityError(0, "ISBounds.copyTo( ISID ) failed on dimensionality mismatch");
        }
        return null;
    }

    /**
     * Returns a transformation of this bounds to origin.
     *
     * @return a new ISBounds whose lower bounds are all zeros.
     */
    final public ISBounds copyToOrigin() {
        ISBounds result = new ISBounds(this.lower.length);
        for (int i = 0; i < lower.length; i++) {
            // Only the offsets from lower are kept. Example: (4,9)-(6,13) gives (0,0)-(2,4).
            result.upper[i] = this.upper[i] - lower[i];
            result.lower[i] = 0;
        }
        return result;
    }

    /**
     * @return a new ISBounds with the same bounds as this one.
     */
    final public ISBounds copy() {
        return new ISBounds(this);
    }

    /**
     * @return This object, cloned.  Equivalent to copy().
     */
    @Override
    public Object clone() {
        // The result is always a plain ISBounds built from cloned arrays, even for a subclass
        // instance, because super.clone() is not called.
        return new ISBounds((int[]) lower.clone(), (int[]) upper.clone());
    }
    //
    // Mutators
    //

    /**
     * Replaces the entire contents of the bound with the contents of b.
     * The arrays of b are shared by reference.
     * This returns this.
     *
     * @param b a valid bounds
     */
    final ISBounds assign(ISBounds b) {
        // After assign(), both bounds use the same arrays. set(), move(), moveTo() and the other
        // in-place mutators on either one change both. setLower()/setUpper() replace an array with
        // a clone, which ends the sharing for that corner only.
        lower = b.lower;
        upper = b.upper;
        return this;
    }

    /**
     * No length check is made. The caller must pass two arrays of equal length, because dim()
     * reads only lower.
     */
    final ISBounds assign(int[] lower, int[] upper) {
        this.lower = lower;
        this.upper = upper;
        return this;
    }

    /**
     * Shares the coordinate array of the argument as the lower bound.
     */
    final ISBounds assignLower(IndexSpaceID lower) {
        this.lower = lower.refCoords();
        return this;
    }

    /**
     * Shares the coordinate array of the argument as the upper bound.
     */
    final ISBounds assignUpper(IndexSpaceID upper) {
        this.upper = upper.refCoords();
        return this;
    }

    /**
     * No length check is made. The new lower must have the same length as upper.
     */
    final ISBounds assignLower(int[] lower) {
        this.lower = lower;
        return this;
    }

    /**
     * No length check is made. The new upper must have the same length as lower.
     */
    final ISBounds assignUpper(int[] upper) {
        this.upper = upper;
        return this;
    }

    /**
     * Same as set(ISBounds).
     */
    final public ISBounds copy(ISBounds b) {
        return set(b);
    }

    /**
     * Replaces the entire contents of the bound with the contents of b.
     * This differs from the assign method because the bounds are copied
     * by value rather than reference.
     * set() returns this.
     *
     * @param b a valid bounds
     */
    final public ISBounds set(ISBounds b) {
        try {
            // Copies by value into the existing arrays. b needs at least this bounds' axes, and
            // any extra axes of b are not read. Arrays shared through assign() see the change.
            for (int i = 0; i < lower.length; i++) {
                lower[i] = b.lower[i];
                upper[i] = b.upper[i];
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            new DimensionalityError(0, "Argument Bounds has too few dimensions.");
        }
        return this;
    }

    /**
     * Same as setAndMoveTo(ISBounds, int[]).
     */
    final public ISBounds copyAndMoveTo(ISBounds b, int[] destination) {
        return setAndMoveTo(b, destination);
    }

    /**
     * Copies the specified ISBounds to a new location specified by destination.
     *
     * @param b           a valid bounds
     * @param destination the new location for the lower memeber
     * @return this, but with the bounds of b and new lower location given by destination
     */
    final public ISBounds setAndMoveTo(ISBounds b, int[] destination) {
        try {
            for (int i = 0; i < lower.length; i++) {
                lower[i] = destination[i];
                // Only b's extent is used; its position is ignored. Example: b (4,9)-(6,13) with
                // destination (1,1) gives (1,1)-(3,5).
                upper[i] = destination[i] + (b.upper[i] - b.lower[i]);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            new DimensionalityError(0, "Argument array has too few dimensions.");
        }
        return this;
    }

    /**
     * Same as setAndMove(ISBounds, int[]).
     *
     * @param b           a valid bounds
     * @param offset      the offset to shift b by
     * @return modifies this and returns this, but with the bounds of b
     *         and an offsetting "Offset"
     */
    final public ISBounds copyAndMove(ISBounds b, int[] offset) {
        return setAndMove(b, offset);
    }

    /**
     * Returns a copy of this ISBounds moved by offset.
     *
     * @param offset      the offset to shift the copy by
     * @return copy.move(offset)
     */
    final public ISBounds copyAndMove(int[] offset) {
        // copy() comes first, so this bounds is left unmoved.
        return copy().move(offset);
    }

    /**
     * Returns a copy of this ISBounds moved to loc.
     *
     * @return copy.moveTo(loc)
     */
    final public ISBounds copyAndMoveTo(int[] loc) {
        return copy().moveTo(loc);
    }

    /**
     * @return a copy of this ISBounds with its center moved to loc.
     */
    final public ISBounds copyAndMoveCenterTo(int[] loc) {
        // copy() comes first, so this bounds keeps its position.
        return copy().moveCenterTo(loc);
    }

    /**
     * @return a copy of this ISBounds with its center moved to loc.
     */
    final public ISBounds copyAndMoveCenterTo(IndexSpaceID loc) {
        return copy().moveCenterTo(loc.getCoords());
    }

    /**
     * @param b
     * @param offset
     * @return assigns THIS to a ISB with the bounds of b shifted by offset
     */
    final public ISBounds setAndMove(ISBounds b, int[] offset) {
        try {
            for (int i = 0; i < lower.length; i++) {
                // Example: b (4,9)-(6,13) shifted by (1,1) gives (5,10)-(7,14).
                lower[i] = b.lower[i] + offset[i];
                upper[i] = b.upper[i] + offset[i];
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            new DimensionalityError(0, "ISBounds or Argument array has too few dimensions.");
        }
        return this;
    }

    /**
     * Same as setLower(int[]).
     */
    final public ISBounds copyLower(int[] coords) {
        return setLower(coords);
    }

    /**
     * Same as setUpper(int[]).
     */
    final public ISBounds copyUpper(int[] coords) {
        return setUpper(coords);
    }

    /**
     * Sets the lower bound to a copy of the coordinates of lower.
     */
    public final ISBounds setLower(IndexSpaceID lower) {
        if (this.lower.length == lower.dim()) {
            // A clone is stored, so later changes to the argument do not move this corner. Storing
            // a new array also ends any array sharing set up by assign() or assignLower().
            this.lower = (int[]) lower.refCoords().clone();
        } else {
            new DimensionalityError(
                    1,
                    "Argument has wrong dimensionality.");
        }
        return this;
    }

    /**
     * Sets the upper bound to a copy of the coordinates of upper.
     */
    public final ISBounds setUpper(IndexSpaceID upper) {
        // The check compares against lower.length, which must equal upper.length for any valid
        // bounds.
        if (this.lower.length == upper.dim()) {
            this.upper = (int[]) upper.refCoords().clone();
        } else {
            new DimensionalityError(
                    1,
                    "Argument has wrong dimensionality.");
        }
        return this;
    }

    /**
     * Sets the lower bound to a copy of lower.
     */
    public final ISBounds setLower(int[] lower) {
        if (this.lower.length == lower.length) {
            // A clone is stored, so the caller may reuse its array afterwards.
            this.lower = (int[]) lower.clone();
        } else {
            new DimensionalityError(1, "Argument has wrong dimensionality.");
        }
        return this;
    }

    /**
     * Sets the upper bound to a copy of upper.
     */
    public final ISBounds setUpper(int[] upper) {
        if (this.lower.length == upper.length)
            this.upper = (int[]) upper.clone();
        else {
            new DimensionalityError(1, "Argument has wrong dimensionality.");
        }
        return this;
    }

    /**
     * Sets the upper bound on a single axis.
     *
     * @param axis
     * @param val
     * @return this
     */
    public final ISBounds setUpper(int axis, int val) {
        // axis must not be negative. Only the upper limit of the range is tested here.
        if (axis < upper.length) this.upper[axis] = val;
        else
            new DimensionalityError(1, "Argument has wrong dimensionality.");
        return this;
    }

    /**
     * Sets the lower bound on a single axis.
     *
     * @param axis
     * @param val
     * @return this
     */
    public final ISBounds setLower(int axis, int val) {
        // axis must not be negative. Only the upper limit of the range is tested here.
        if (axis < lower.length) this.lower[axis] = val;
        else
            new DimensionalityError(1, "Argument has wrong dimensionality.");
        return this;
    }

    /**
     * Returns a copy of the lower bound of the ISBounds.
     */
    public final IntegerIndexSpaceID copyLower() {
        return new IntegerIndexSpaceID(lower);
    }

    /**
     * @see copyLower
     */
    public final IntegerIndexSpaceID getLower() {
        return new IntegerIndexSpaceID(lower);
    }

    public final int getLower(int axis) {
        try {
            // A negative axis is also caught, since ArrayIndexOutOfBoundsException extends
            // IndexOutOfBoundsException.
            return lower[axis];
        } catch (IndexOutOfBoundsException ex) {
            new SDBError(1, "axis argument invalid.");
            return 0;
        }
    }

    public final int getUpper(int axis) {
        try {
            return upper[axis];
        } catch (IndexOutOfBoundsException ex) {
            new SDBError(1, "axis argument invalid.");
            return 0;
        }
    }

    /**
     * @return a copy of the upper bound of the ISBounds.
     */
    final public IntegerIndexSpaceID copyUpper() {
        return new IntegerIndexSpaceID(upper);
    }

    /**
     * @return a copy of the upper bound of the ISBounds.
     */
    final public IntegerIndexSpaceID getUpper() {
        return new IntegerIndexSpaceID(upper);
    }

    /**
     * @return a reference to the actual lower bound of this ISBounds.
     */
    final public int[] getLowerArray() {
        // This is the live array. Writing into it changes this bounds, and so does any bounds
        // sharing it through assign().
        return lower;
    }

    /**
     * @return a copy of the lower bound of the ISBounds.
     */
    final public int[] copyLowerArray() {
        return (int[]) lower.clone();
    }

    /* Same as copyLowerArray( int[] ). */
    final public int[] getLowerArray(int[] arr) {
        return copyLowerArray(arr);
    }

    final public int[] copyLowerArray(int[] arr) {
        // arr must have at least dim() entries. Entries past dim() keep their old values.
        for (int i = 0; i < lower.length; i++)
            arr[i] = lower[i];
        return arr;
    }

    /**
     * @return a reference to the actual upper bound of this ISBounds.
     */
    final public int[] getUpperArray() {
        return upper;
    }

    /**
     * @return a copy of the upper bound of the ISBounds.
     */
    final public int[] copyUpperArray() {
        return (int[]) upper.clone();
    }

    /* Same as copyUpperArray( int[] ). */
    final public int[] getUpperArray(int[] arr) {
        return copyUpperArray(arr);
    }

    final public int[] copyUpperArray(int[] arr) {
        // arr must have at least dim() entries. Entries past dim() keep their old values.
        for (int i = 0; i < upper.length; i++)
            arr[i] = upper[i];
        return arr;
    }

    @Override
    final public int dim() {
        // Only lower is consulted, which relies on lower and upper staying the same length.
        return lower.length;
    }
    //
    // Query methods

    /**
     * equals - returns true if this ISBounds is identical in value to b, else false.
     *
     * @param b db to test
     * @return true if this db is identical in value to b, else false.
     * @see equalShape, hasSameShape
     */
    public boolean equals(ISBounds b) {
        // This overloads rather than overrides Object.equals, so equals(Object) calls and
        // hash-based collections do not use it. Only this bounds' axes are compared: extra axes of
        // b are not examined, while too few axes in b yield false.
        try {
            for (int i = 0; i < dim(); i++) {
                if (lower[i] != b.lower[i] || upper[i] != b.upper[i]) {
                    return false;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }

        return true;
    }

    /**
     * Tests whether b has the same shape and size as this ISBounds.
     * Bounds of different dimensionality are compared ignoring axes of extent 1.
     *
     * @param b the ISBounds to test against.
     * @return true when this ISBounds has the same shape and size as b, else false.
     */
    public boolean equalShape(ISBounds b) {
        // Different dimensionality: compare ignoring axes of extent 1.
        if (this.dim() != b.dim()) {
            // Bounds of different dimensionality are compared with extents of 1 ignored.
            return equalShapeAfterProject(b);
        }

        try {
            for (int i = 0; i < dim(); i++)
                if ((upper[i] - lower[i]) != (b.upper[i] - b.lower[i]))
                    return false;
        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }
        return true;
    }

    /**
     * Method to determine if two ISBounds have the
     * same shape and size after a project.
     *
     * @param b the ISBouinds to test against
     * @return true if the if b would have the same shape and size as this bounds
     *         after this bounds is projected.
     */
    protected boolean equalShapeAfterProject(ISBounds b) {
        ISBounds hb = this;     //higher dimensional bounds
        ISBounds ld = b;        //lower dimensional bounds
        // Swaps the roles so that hb is always the bounds with more axes, whichever side called.
        if (b.dim() > this.dim()) {
            hb = (ISBounds) b;
            ld = (ISBounds) this;
        }
        int[] hd = hb.getDimensionsArray();
        int[] ld2 = ld.getDimensionsArray();
        boolean equal = true;
        int lo = 0, hi = 0;
        for (hi = 0; equal && hi < hd.length && lo < ld2.length; hi++) {
            // Walks the higher-dimensional extents in order and lets each one match the next
            // unmatched lower-dimensional extent. Any other extent must be 1. Example: {4,1,5}
            // matches {4,5}. {5,4} does not match {4,1,5}, because order matters. An extent of 1
            // that equals the next lower-dimensional extent is consumed by the match.
            if (hd[hi] == ld2[lo]) lo++;
            else if (hd[hi] != 1) equal = false;
        }
        // Axes left over after every lower-dimensional extent is matched may only have extent 1.
        // Example: {4,5,1} still matches {4,5}.
        for (; hi < hd.length; hi++) equal &= (hd[hi] == 1);
        // Every extent of the lower-dimensional bounds must have been matched. Extents of 1 are
        // skipped only on the higher-dimensional side.
        equal &= (lo >= ld2.length);
        return equal;
    }

    /**
     * Returns the number of elements within this bounds.
     *
     * @return the number of elements within this bounds.
     */
    final public int volume() {
        // The count is accumulated in a long. The int cast is compared back to detect a count that
        // does not fit in an int.
        long vol = longVolume();
        int ivol = (int) vol;
        if (ivol != vol)
            new SDBError(0, "DataCollection volume larger than int.");
        return ivol;
    }

    /**
     * Returns the number of elements within this bounds.
     *
     * @return the number of elements within this bounds.
     */
    final public long longVolume() {
        long volume = 1;
        for (int i = 0; i < lower.length; i++) {
            // Zero axes give a volume of 1. An axis with upper below lower gives a factor of 0 or
            // less. Example: (1,1,3)-(4,2,7) gives 4 * 2 * 5 = 40.
            volume *= (upper[i] - lower[i] + 1);
        }
        return volume;
    }

    /**
     * Gets an IndexSpaceID with the dimensions values of this bounds.
     *
     * @return a ISID with the actual dimensions values of this bounds.
     */
    final public IndexSpaceID getDimensions() {
        // Example: (1,1,3)-(4,2,7) gives extents (4,2,5).
        return new IntegerIndexSpaceID(getDimensions(new int[lower.length]));
    }

    /**
     * Same as copyIncreasedBy(int).
     */
    final public ISBounds increase(int n) {
        return copyIncreasedBy(n);
    }

    /**
     * Returns a copy of this bounds with the upper bound increased by n on every axis.
     *
     * @param n
     */
    final public ISBounds copyIncreasedBy(int n) {
        // Only the upper corner moves, so each extent grows by n, not 2n. Example: 0..3 with n = 2
        // gives 0..5.
        ISBounds result = new ISBounds(this.lower.length);
        for (int i = 0; i < lower.length; i++) {
            result.lower[i] = lower[i];
            result.upper[i] = upper[i] + n;
        }
        return result;
    }

    /**
     * Gets an int[] with the dimensions this bounds.
     *
     * @return a int[] with the dimensions of this bounds.
     */
    final public int[] getDimensionsArray() {
        return getDimensions(new int[this.lower.length]);
    }

    /**
     * Gets an int[] with the dimensions this bounds.
     *
     * @return THIS array with the dimensions of this bounds in dim[n],
     *         where n is the axis.
     */
    final public int[] getDimensions(int[] dimensions) {
        // A null array is replaced by a fresh one. A longer array keeps its entries past dim().
        if (dimensions == null)
            dimensions = new int[lower.length];

        try {
            for (int i = 0; i < lower.length; i++)
                dimensions[i] = upper[i] - lower[i] + 1;
        } catch (ArrayIndexOutOfBoundsException e) {
            new DimensionalityError(0, "Argument array has too few dimensions.");
        }
        return dimensions;
    }

    /**
     * Returns this bounds' dimension value for the specified axis
     *
     * @param axis Specified axis of this bounds on which to report the dimension.
     * @return this bounds' dimension value on the specified axis
     */
    final public int getDimension(int axis) {
        try {
            // The result is the inclusive extent. Example: 3..10 gives 8.
            return upper[axis] - lower[axis] + 1;
        } catch (ArrayIndexOutOfBoundsException e) {
            new DimensionalityError(1, "Axis argument is too large.");
            return -1;
        }
    }

    /**
     * Returns a bounds with the specified axis removed.
     *
     * @param axis
     * @return the projected bounds
     */
    public ISBounds project(int axis) {
        int d = lower.length;
        // axis must not be negative. When it is too large, this bounds itself is returned rather
        // than a copy.
        if (axis >= d) {
            new IllegalArgumentError(1,
                    "axis of projection is beyond the dimensionality of this ISBounds.");
            return this;
        }
        // The remaining axes keep their order. Example: (1,2,3)-(4,5,6) without axis 1 gives
        // (1,3)-(4,6).
        int[] newLower = new int[d - 1];
        int[] newUpper = new int[d - 1];
        int j = 0;
        for (int i = 0; i < d; i++)
            if (i != axis) {
                newLower[j] = lower[i];
                newUpper[j] = upper[i];
                j++;
            }
        return new ISBounds(newLower, newUpper);
    }

    /**
     * The dimensionality is kept and the slice axis collapses to the single cell at position.
     * position is not clipped to this bounds. Example: (0,0)-(9,4) sliced on axis 0 at 3 gives
     * (3,0)-(3,4).
     */
    public ISBounds slice(int axis, int position) {
        int d = lower.length;
        if (axis >= d) {
            new IllegalArgumentError(1,
                    "axis of slice is beyond the dimensionality of this ISBounds.");
            return this;
        }
        int[] newLower = new int[d];
        int[] newUpper = new int[d];
        for (int i = 0; i < lower.length; i++)
            if (i != axis) {
                newLower[i] = lower[i];
                newUpper[i] = upper[i];
            } else {
                newLower[i] = position;
                newUpper[i] = position;
            }
        return new ISBounds(newLower, newUpper);
    }

    /**
     * Tests if the input dimensions describe a valid IndexSpace slice of this Bounds.
     * The dimensions must match this object on every dimension except the slice axis.
     * The extent on the slice axis must be at least 1 and within the
     * range of this object's extent on the slice axis.
     *
     * @param dimensionsID Size of the slice to test.
     * @param axis         Index of the axis along which the space is a slice.
     * @return true if the input dimensions are a valid slice of this Bounds.
     */
    public boolean isSlice(IndexSpaceID dimensionsID,
            int axis) {
        int d = lower.length;
        if (axis >= d) {
            new IllegalArgumentError(1,
                    "slice axis is beyond the dimensionality of this ISBounds.");
            return false;
        }
        // dimensionsID must have at least dim() axes. Example: for (0,0)-(9,4) on axis 0, (3,5)
        // passes, while (11,5) and (3,4) fail.
        int[] dimensions = (int[]) dimensionsID.refCoords();
        for (int i = 0; i < lower.length; i++)
            if (i != axis) {
                if (dimensions[i] != (upper[i] - lower[i] + 1))
                    return false;
            } else {
                if (dimensions[i] < 1 ||
                        dimensions[i] > (upper[i] - lower[i] + 1))
                    return false;
            }
        return true;
    }

    /**
     * Cuts the bounds into two pieces along splitaxis.
     * If Bda is the ISBounds prior to this method call, then
     * LBnd ends up with the lower half of Bda and
     * UBnd ends up with the upper half of Bda.
     * splitAxisCoord must be at least the lower bound and less than the upper bound
     * of this bounds on splitAxis.
     * Whatever is in LBnd and UBnd before this method gets called is irrelevant.
     *
     * @param LBnd          - ISBounds object to hold the lower half of Bda
     * @param UBnd          - ISBounds object to hold the upper half of Bda
     * @param splitAxis     - The axis to split along
     * @param splitAxisCoor - The coord at which the split occurs on this axis
     * @throws IllegalArgumentError if the location to split on lies outside this ISBounds extent
     * @throws DimensionalityError  if the dimensionality of the split Bounds doesn't equal to that of this ISBounds
     */
    public void split(ISBounds LBnd, ISBounds UBnd, int splitAxis, int splitAxisCoor) {
        // LBnd and UBnd are written through their existing arrays. They must already have at least
        // this bounds' dimensionality, and any bounds sharing those arrays through assign()
        // changes too. Example: splitting (0,0)-(9,4) on axis 0 at 3 gives LBnd (0,0)-(3,4) and
        // UBnd (4,0)-(9,4). LBnd must not be this: LBupper is written before upper[i] is re-read
        // in the check below. UBnd may be this, because each of its entries is written only after
        // the matching entry of this has been read.
        int[] LBlower = LBnd.lower;
        int[] LBupper = LBnd.upper;
        int[] UBlower = UBnd.lower;
        int[] UBupper = UBnd.upper;
        try {
            for (int i = 0; i < lower.length; i++) {
                LBlower[i] = lower[i];
                UBupper[i] = upper[i];
                if (i == splitAxis) {
                    if (splitAxisCoor >= lower[i]) {
                        LBupper[i] = splitAxisCoor;

                        // A split at the upper coordinate is refused, since UBnd would then start
                        // past the end of this bounds on that axis.
                        if (splitAxisCoor < upper[i])
                            UBlower[i] = splitAxisCoor + 1;
                        else {
                            new IllegalArgumentError(1,
                                    "SplitAxisCoord Argument is too large for this bounds.");
                            return;
                        }
                    } else {
                        new IllegalArgumentError(1,
                                "SplitAxisCoord Argument is too small for this bounds.");
                        return;
                    }
                } else {
                    LBupper[i] = upper[i];
                    UBlower[i] = lower[i];
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            new DimensionalityError(1, "Bounds dimensionalities do not match.");
        }
    }

    /**
     * Given an integer between zero and 2**dim - 1,
     * this method provides the coordinates of the vertex of this
     * ISBounds corresponding to that number.
     * In this version, lower and upper limit coordinates are assigned as coordinates of
     * this ISBounds on a per-dimension basis as varies according to the value given.
     * The low order bit of vertexNumber determines which limit is assigned on dimension 0,
     * The second lowest order bit assigns the limit for dimension 1, etc.
     *
     * @param vertexNumber
     * @param coordsArray
     * @return THIS array with the coordinates at that 'vertex'
     */
    public int[] getVertex(int vertexNumber, int[] coordsArray) {
        int d = lower.length;
        int mask = 1;
        if (coordsArray == null) coordsArray = new int[d];
        for (int i = 0; i < d; i++) {
            // Bit i selects upper on axis i. Example: with (1,1)-(6,6), vertex 2 (binary 10) is
            // (1,6). The mask is an int, so axes from 32 on always take the lower limit.
            coordsArray[i] = ((vertexNumber & mask) != 0) ? upper[i] : lower[i];
            mask <<= 1;
        }
        return coordsArray;
    }

    /**
     * Given an integer between zero and 2**dim - 1,
     * this method provides the coordinates of the vertex of this
     * ISBounds corresponding to that number.
     * In this version, lower and upper limit coordinates are assigned as coordinates of
     * this ISBounds on a per-dimension basis as varies according to the value given.
     * The low order bit of vertexNumber determines which limit is assigned on dimension 0,
     * The second lowest order bit assigns the limit for dimension 1, etc.
     *
     * @param vertexNumber The index of this vertex.
     * @param id
     * @return An IndexSpaceID holding the coordinates of the specified vertex.
     */
    public IndexSpaceID getVertex(int vertexNumber, IndexSpaceID id) {
        int d = lower.length;
        int mask = 1;
        // With null, a fresh zero-filled id of this dimensionality is created. Otherwise id must
        // have at least dim() axes.
        if (id == null) id = new IntegerIndexSpaceID(new int[d]);
        int[] coordsArray = id.refCoords();
        for (int i = 0; i < d; i++) {
            coordsArray[i] = ((vertexNumber & mask) != 0) ? upper[i] : lower[i];
            mask <<= 1;
        }
        // The filled coordinates are stored back through assign(), so the returned id holds them
        // whether or not refCoords() shares its array.
        id.assign(coordsArray);
        return id;
    }

    /**
     * @see equalShape
     * Method to answer the question "do a and b have the same dimension sizes?"
     *
     * @param b the ISBounds to test for conformality.
     * @return true when this ISBounds has the same shape and size as b, else false.
     */
    public final boolean hasSameShape(ISBounds b) {
        try {
            for (int i = 0; i < lower.length; i++)
                if ((upper[i] - lower[i]) != (b.upper[i] - b.lower[i]))
                    return false;
        } catch (ArrayIndexOutOfBoundsException e) {
            new DimensionalityError(1, "Argument array has too few dimensions.");
            return false;
        }
        return true;
    }

    /**
     * Same as copyExpandBy(int).
     *
     * @return a ISBounds that is larger by n elements in each direction
     */
    final public ISBounds expand(int n) {
        return copyExpandBy(n);
    }

    final public void expandByFactor(int fact) {
        for (int i = 0; i < lower.length; i++) {
            // Each cell becomes a block of fact cells. Example: 1..2 with fact 3 gives 3..8, where
            // cell 1 maps to 3..5 and cell 2 maps to 6..8.
            upper[i] = (upper[i] + 1) * fact - 1;
            lower[i] = lower[i] * fact;
        }
    }

    final public ISBounds copyExpandByFactor(int fact) {
        ISBounds result = new ISBounds(this.lower.length);
        for (int i = 0; i < lower.length; i++) {
            // Same mapping as expandByFactor, but written to a new bounds so this one is left as
            // it was.
            result.upper[i] = (upper[i] + 1) * fact - 1;
            result.lower[i] = lower[i] * fact;
        }
        return result;
    }

    final public ISBounds copyExpandBy(int n) {
        ISBounds result = new ISBounds(this.lower.length);
        for (int i = 0; i < lower.length; i++) {
            result.upper[i] = upper[i] + n;
            // Both sides move, so each extent grows by 2n. Example: 2..5 with n = 1 gives 1..6. A
            // negative n shrinks it instead.
            result.lower[i] = lower[i] - n;
        }
        return result;
    }

    /**
     * Returns a copy of this ISB with the upper bound reduced by 1 on every axis.
     */
    final public ISBounds reduceByOne() {
        return copyReducedBy(1);
    }

    final public void reduceByOne(ISBounds result) {
        for (int i = 0; i < lower.length; i++) {
            result.lower[i] = lower[i];
            // result must already have at least this bounds' dimensionality. Its arrays are
            // written in place.
            result.upper[i] = upper[i] - 1;
        }
    }

    /**
     * Same as copyReducedBy(int).
     */
    final public ISBounds reduce(int n) {
        return copyReducedBy(n);
    }

    /**
     * Returns a copy of this ISB with the upper bound reduced by n on every axis.
     */
    final public ISBounds copyReducedBy(int n) {
        ISBounds result = new ISBounds(this.lower.length);
        for (int i = 0; i < lower.length; i++) {
            result.lower[i] = lower[i];
            // Only upper moves, so each extent shrinks by n. If n reaches the extent, upper falls
            // below lower.
            result.upper[i] = upper[i] - n;
        }
        return result;
    }

    final public void shrinkByFactor(int fact) {
        for (int i = 0; i < lower.length; i++) {
            // Division truncates toward zero. For non-negative coordinates this undoes
            // expandByFactor. Example: 3..8 divided by 3 gives 1..2.
            upper[i] = upper[i] / fact;
            lower[i] = lower[i] / fact;
        }
    }

    final public ISBounds copyShrinkByFactor(int fact) {
        ISBounds result = new ISBounds(this.lower.length);
        for (int i = 0; i < lower.length; i++) {
            result.upper[i] = upper[i] / fact;
            result.lower[i] = lower[i] / fact;
        }
        return result;
    }

    final public ISBounds copyShrinkBy(int n) {
        ISBounds result = new ISBounds(this.lower.length);
        for (int i = 0; i < lower.length; i++) {
            // Both sides move inward, so each extent shrinks by 2n. Example: 1..6 with n = 1 gives
            // 2..5.
            result.upper[i] = upper[i] - n;
            result.lower[i] = lower[i] + n;
        }
        return result;
    }

    /**
     * Returns a copy of this ISB with the upper bound increased by 1 on every axis.
     */
    final public ISBounds increaseByOne() {
        return copyIncreasedBy(1);
    }

    /**
     * Stores this ISB with the upper bound increased by 1 on every axis into result.
     */
    final public void increaseByOne(ISBounds result) {
        for (int i = 0; i < lower.length; i++) {
            result.lower[i] = lower[i];
            // result must already have at least this bounds' dimensionality. Its arrays are
            // written in place.
            result.upper[i] = upper[i] + 1;
        }
    }

    final public ISBounds copyScaled(double[] factor) {
        ISBounds result = new ISBounds(this.lower.length);
        for (int i = 0; i < lower.length; i++) {
            result.lower[i] = lower[i];
            // Scales upper - lower, not the extent, and keeps lower fixed. Example: 2..6 with
            // factor 1.5 gives 2 + 4 * 1.5 + 0.5 = 8.5, which truncates to 8. Adding 0.5 before
            // the cast rounds half up only for non-negative sums, since the cast truncates toward
            // zero.
            result.upper[i] = (int) ((double) lower[i] + ((upper[i] - lower[i]) * factor[i]) + 0.5);  // add 0.5 to round off
        }
        return result;
    }

    final public ISBounds copyScaled(float[] factor) {
        ISBounds result = new ISBounds(this.lower.length);
        for (int i = 0; i < lower.length; i++) {
            result.lower[i] = lower[i];
            // The sum is evaluated in float, whose 24-bit significand cannot hold every int, so
            // very large coordinates lose precision.
            result.upper[i] = (int) (lower[i] + ((upper[i] - lower[i]) * factor[i]) + 0.5);
        }
        return result;
    }

    final public ISBounds copyScaled(int[] factor) {
        ISBounds result = new ISBounds(this.lower.length);
        for (int i = 0; i < lower.length; i++) {
            result.lower[i] = lower[i];
            // Scales upper - lower, not the extent. Example: 2..6 with factor 2 gives 2..10, so
            // the extent goes from 5 to 9, not 10.
            result.upper[i] = lower[i] + ((upper[i] - lower[i]) * factor[i]);
        }
        return result;
    }

    /**
     * moves a ISBounds by distance
     *
     * @param distance the ISID object containing a vector for the movement
     * @return THIS, but moved by refCoords.
     */
    final public ISBounds move(IndexSpaceID distance) {
        return move(distance.refCoords());
    }

    /**
     * moves a ISBounds by distance
     * stores the result in this object
     *
     * @param distance: the int[] specifying how far to move
     * @return THIS, but moved by distance.
     */
    final public ISBounds move(int[] distance) {
        try {
            for (int i = 0; i < lower.length; i++) {
                // distance must have at least dim() entries. Extra entries are ignored.
                lower[i] += distance[i];
                upper[i] += distance[i];
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            new DimensionalityError(1, "Argument array has too few dimensions.");
        }
        return this;
    }

    /**
     * moves in a single dimension
     *
     * @param axis
     * @param distance
     */
    final public ISBounds move(int axis, int distance) {
        try {
            lower[axis] += distance;
            upper[axis] += distance;
        } catch (ArrayIndexOutOfBoundsException e) {
            new DimensionalityError(1, "Axis value is too large.");
        }
        return this;
    }

    /**
     * moves a ISBounds to a location defined by location.
     *
     * @param location the ISID specifying the new location for the
     *                 lower left [0,..] corner
     * @return THIS, but moved to location.
     */
    final public ISBounds moveTo(IndexSpaceID location) {
        return moveTo(location.refCoords());
    }

    /**
     * moves a ISBounds to a location defined by location
     *
     * @param location the location to move to
     * @return this, but moved to location.
     */
    final public ISBounds moveTo(int[] location) {
        try {
            for (int i = 0; i < lower.length; i++) {
                // upper must be updated first, because it uses the old lower that the next line
                // overwrites. Example: 4..6 moved to 1 gives 1..3.
                upper[i] += location[i] - lower[i];
                lower[i] = location[i];
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            new DimensionalityError(1, "Argument array has too few dimensions.");
        }
        return this;
    }

    /**
     * @return This bound, repositioned with the specified location at its center.
     */
    final public ISBounds moveCenterTo(int[] location) {
        try {
            for (int i = 0; i < lower.length; i++) {
                // The center is taken as lower + extent / 2, the same point createCentered uses.
                // So moving the center and building a centered bounds agree. Example: lower 2,
                // upper 6 gives (6 + 2 + 1) / 2 = 4. For an even extent, lower 2 and upper 9 give
                // 6, the upper of the two middle cells. Integer division truncates toward zero, so
                // a negative coordinate sum rounds toward zero rather than down.
                int centerCoord = (upper[i] + lower[i] + 1) / 2;
                lower[i] += location[i] - centerCoord;
                upper[i] += location[i] - centerCoord;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            new DimensionalityError(1, "Argument array has too few dimensions.");
        }
        return this;
    }

    /**
     * @see moveCenterTo( int[] location )
     */
    final public ISBounds moveCenterTo(IndexSpaceID location) {
        return moveCenterTo(location.getCoords());
    }

    /**
     * moves a ISBounds so that its lower corner is at the origin,
     * keeping its size.
     *
     * @return ISBounds, but moved to origin(lower point is at 0,0) coords.
     */
    public ISBounds moveToOrigin() {
        for (int i = 0; i < lower.length; i++) {
            // The subtraction must come before lower is zeroed. Example: 4..6 gives 0..2.
            upper[i] -= lower[i];
            lower[i] = 0;
        }
        return this;
    }

    /**
     * In place modification  to this bounds.
     *
     * @param localOrigin: The new origin -- must match dimenisonality.
     * @return this Bounds modified
     */
    public ISBounds makeRelativeTo(IndexSpaceID localOrigin) {
        try {
            for (int i = 0; i < lower.length; i++) {
                // The broad catch also covers failures inside getCoord(). localOrigin needs at
                // least dim() axes.
                upper[i] -= localOrigin.getCoord(i);
                lower[i] -= localOrigin.getCoord(i);
            }
        } catch (Exception ex) {
            new SDBError(1, "ISBounds.makeRelativeTo: dimension " +
                            "mismatch: this dimension = " + lower.length + ". Argument is " + localOrigin.dim());
        }
        return this;
    }

    /**
     * In place modification  to this bounds.
     *
     * @param localOrigin: The new origin -- must match dimenisonality.
     * @return this Bounds modified
     */
    public ISBounds makeRelativeTo(int[] localOrigin) {
        try {
            for (int i = 0; i < lower.length; i++) {
                // Example: (5,5)-(7,8) relative to (5,4) gives (0,1)-(2,4).
                upper[i] -= localOrigin[i];
                lower[i] -= localOrigin[i];
            }
        } catch (Exception ex) {
            new SDBError(1, "ISBounds.makeRelativeTo: dimension " +
                    "mismatch: this dimension = " + lower.length + ". Argument is " + localOrigin.length);
        }
        return this;
    }

    /**
     * Returns a copy of bounds whose lower point is at the origin.
     *
     * @return ISBounds, but moved to origin(lower point is at 0,0) coords.
     */
    public final static ISBounds copyAndMoveToOrigin(ISBounds bounds) {
        return (ISBounds) bounds.copyToOrigin();
    }

    /**
     * Same as setToBoundingVolume(ISBounds).
     *
     * @param db
     * @return this db, but set to the smallest bound that contains b
     */
    final public ISBounds boundingVolume(ISBounds db) {
        return setToBoundingVolume(db);
    }

    /**
     * @param source
     * @return this, but set to the smallest bound that contains source
     */
    public ISBounds setToBoundingVolume(ISBounds source) {
        try {
            for (int i = 0; i < lower.length; i++) {
                // Example: (5,3)-(10,12) with (4,9)-(6,13) gives (4,3)-(10,13). source needs at
                // least this bounds' axes.
                lower[i] = ((source.lower[i] < lower[i]) ? source.lower[i] : lower[i]);
                upper[i] = ((source.upper[i] > upper[i]) ? source.upper[i] : upper[i]);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            new DimensionalityError(1,
                    "Dimensionality of Bounds argument does not match this Bounds object.");
        }
        return this;
    }

    /**
     * @param b2 The Bounds to test against
     * @return true if this bounds intersects with b2
     */
    public boolean intersects(ISBounds b2) {
        try {
            for (int i = 0; i < lower.length; i++) {
                // Both ends are inclusive, so bounds that share a single cell intersect. Example:
                // 0..3 and 3..5 intersect at 3.
                if (upper[i] < b2.lower[i] ||
                        b2.upper[i] < lower[i])
                    return false;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            new DimensionalityError(1,
                    "Dimensionality of Bounds argument does not match this Bounds object.");
            return false;
        }
        return true;
    }

    /**
     * Output bound is a special case, and will return null if no intersection
     *
     * @param b2 the ISBounds to intersect with
     * @return this bound intersected with b2, or null if there is no intersection.
     */
    public ISBounds intersection(ISBounds b2) {
        try {
            for (int i = 0; i < lower.length; i++) {
                // Disjointness is checked before anything is allocated. Passing this loop also
                // shows b2 has enough axes, so the loop below needs no catch.
                if (upper[i] < b2.lower[i] || b2.upper[i] < lower[i])
                    return null;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            new DimensionalityError(1,
                    "Dimensionality of Bounds argument does not match this Bounds object.");
            return null;
        }
        ISBounds newBnds = new ISBounds(dim());
        for (int i = 0; i < lower.length; i++) {
            // Example: (5,11)-(7,15) with (4,9)-(6,13) gives (5,11)-(6,13).
            newBnds.lower[i] = (lower[i] > b2.lower[i]) ? lower[i] : b2.lower[i];
            newBnds.upper[i] = (upper[i] > b2.upper[i]) ? b2.upper[i] : upper[i];
        }
        return newBnds;
    }

    /**
     * @param b2
     * @return This, but intersected with b2.
     */
    public ISBounds intersectWith(ISBounds b2) {
        try {
            for (int i = 0; i < lower.length; i++) {
                if (upper[i] < b2.lower[i] || b2.upper[i] < lower[i])
                    new SDBError(0, "intersectWith results in null space.");
                // The max/min below are applied on every axis. Where the bounds are disjoint, they
                // leave lower above upper on that axis.
                lower[i] = (lower[i] > b2.lower[i]) ? lower[i] : b2.lower[i];
                upper[i] = (upper[i] > b2.upper[i]) ? b2.upper[i] : upper[i];
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            new DimensionalityError(1,
                    "Dimensionality of Bounds argument does not match this Bounds object.");
            return null;
        }
        return this;
    }

    /**
     * Returns the intersection of this and b2 as a new bounds,
     * or null if they do not overlap.
     *
     * @param b2
     * @return the intersection or null
     */
    private ISBounds pintersection(ISBounds b2) {
        int maxlower[] = new int[lower.length];
        int minupper[] = new int[lower.length];
        try {
            for (int i = 0; i < lower.length; i++) {
                // Given lower <= upper on both bounds, this disjointness test is equivalent to the
                // one in intersection(). The max/min corners are gathered in the same pass.
                if ((lower[i] < b2.lower[i] && upper[i] < b2.lower[i]) ||
                        (b2.lower[i] < lower[i] && b2.upper[i] < lower[i]))
                    return null;
                maxlower[i] = (lower[i] > b2.lower[i]) ? lower[i] : b2.lower[i];
                minupper[i] = (upper[i] > b2.upper[i]) ? b2.upper[i] : upper[i];
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            new DimensionalityError(1,
                    "Dimensionality of Bounds argument does not match this Bounds object.");
            return null;
        }
        // The constructor copies maxlower and minupper, so the result does not keep these local
        // arrays.
        return new ISBounds(maxlower, minupper);
    }

    /**
     * tests that this region contains b2
     *
     * @param b2
     * @return true if this Bounds contains b2
     * false if any part of b2 is outside this Bounds.
     */
    public boolean contains(ISBounds b2) {
        try {
            for (int i = 0; i < lower.length; i++) {
                // Both ends are inclusive. Axes of b2 beyond this bounds' dimensionality are not
                // checked.
                if (lower[i] > b2.lower[i] || upper[i] < b2.upper[i])
                    return false;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            new DimensionalityError(1,
                    "Dimensionality of Bounds argument does not match this Bounds object.");
            return false;
        }
        return true;
    }

    /**
     * Returns true only if this bound's lower corner is <= specidied point,
     * and the result point is < this bound's upper corner
     *
     * @param point the int[] specifying the point to test.
     * @return false if any point is outside of this region.
     *         true if point is within the lower,upper rect, exclusive of upper.
     */
    public boolean containsExcludeUpper(int[] point) {
        try {
            for (int i = 0; i < lower.length; i++)
                if (point[i] < lower[i] || point[i] >= upper[i])
                    return false;

        } catch (ArrayIndexOutOfBoundsException e) {
            new DimensionalityError(1,
                    "Argument array has too few dimensions.");
            return false;
        }
        return true;
    }

    /**
     * Returns true only if this bound's lower corner is <= specidied point,
     * and the result point is < this bound's upper corner
     *
     * @param id the ISID specifying the point to test.
     * @return false if any point is outside of this region.
     */
    public boolean containsExcludeUpper(IndexSpaceID id) {
        return containsExcludeUpper(id.refCoords());
    }

    /**
     * @return true if this bound's corners contain the point specified by id.
     *         Uses refCoords() for performance reasons
     */
    public boolean contains(IndexSpaceID id) {
        return contains(id.refCoords());
    }

    /**
     * @return true if this bound's corners contain this point.
     */
    public boolean contains(int[] point) {
        try {
            for (int i = 0; i < lower.length; i++)
                if (point[i] < lower[i] || point[i] > upper[i])
                    return false;

        } catch (ArrayIndexOutOfBoundsException e) {
            new DimensionalityError(1,
                    "Argument array has too few dimensions.");
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return toString("");
    }

    /**
     * includes closing brace, but not trailing newline
     * e.g print( isb.toString( " ") + "\n" );
     */
    public String toString(String indent) {
        int d = lower.length;
        StringBuffer result = new StringBuffer(indent + "{ISBounds: l=<");
        // At least one axis is required, because lower[d - 1] and upper[d - 1] are read
        // unconditionally.
        for (int i = 0; i < d - 1; i++)
            result.append(lower[i] + ", ");
        result.append(lower[d - 1] + ">, u=<");
        for (int i = 0; i < d - 1; i++)
            result.append(upper[i] + ", ");
        result.append(upper[d - 1] + ">}");
        return new String(result);
    }

    /**
     * Test methods
     */
    static void testCenter() {
        System.out.println("============ Center tests ========================");
        ISBounds isb = new ISBounds(new int[]{1, 2, 2}, new int[]{5, 6, 9});
        int[] center = new int[]{3, 2, 7};
        int[] sizeArray = new int[]{5, 5, 8};
        IndexSpaceID isid;
        IndexSpaceID size;
        isid = new IntegerIndexSpaceID(center);
        size = new IntegerIndexSpaceID(sizeArray);
        ISBounds isb2;
        // The expected values follow lower = center - extent / 2. Axis 1: extent 5 and center 2
        // give 0..4. Axis 2: extent 8 and center 7 give 3..10.
        isb2 = createCentered(isb, isid);
        System.out.println("Should be: [1,0,3], [5,4,10]: " + isb2);
        isb2 = createCentered(size, isid);
        System.out.println("Should be: [1,0,3], [5,4,10]: " + isb2);
        isb2 = createCentered(sizeArray, center);
        System.out.println("Should be: [1,0,3], [5,4,10]: " + isb2);
        // The copy is moved, so isb stays at (1,2,2)-(5,6,9) for the in-place move below.
        isb2 = isb.copyAndMoveCenterTo(center);
        System.out.println("Should be: [1,0,3], [5,4,10]: " + isb2);
        isb2 = isb.copyAndMoveCenterTo(isid);
        System.out.println("Should be: [1,0,3], [5,4,10]: " + isb2);
        // Centers are 3, 4 and 6, so the shifts are -2, -3 and +4. That gives (-1,-1,6)-(3,3,13).
        isb.moveCenterTo(new int[]{1, 1, 10});
        System.out.println("Should be: [-1,-1,6], [3,3,13]: " + isb);
    }

    public static void main(String[] args) {
        testIntersect();
        testBasics();
        testCenter();
    }

    private static void testIntersect() {
        int count;
        ISBounds out = null;
        int pt0[] = {0, 0, 0};
        int pt1[] = {1, 1, 1};
        int pt3[] = {3, 3, 3};
        int pt5[] = {5, 5, 5};
        ISBounds isb01 = new ISBounds(pt0, pt1);
        ISBounds isb05 = new ISBounds(pt0, pt5);
        ISBounds isb35 = new ISBounds(pt3, pt5);
        count = 10000;
        for (int i = 0; i < count; i++) {
            out = isb01.pintersection(isb05);
        }
        if (out == null)
            out = null;
        count = 10000000;
        long start;
        float time1Old, time1New, time3Old;
        System.gc();
        System.out.println("--Non-Null test:    old1    new1    with'");
        start = System.currentTimeMillis();
        time1Old = ((float) (System.currentTimeMillis() - start)) / 1000f;
        System.gc();

        start = System.currentTimeMillis();
        for (int i = 0; i < count; i++) {
            out = (ISBounds) isb01.intersection(isb05);
        }
        time1New = ((float) (System.currentTimeMillis() - start)) / 1000f;
        System.gc();
        start = System.currentTimeMillis();
        for (int i = 0; i < count; i++) {
            // intersectWith() changes isb01 in place and returns it, so each pass intersects the
            // already-intersected bounds.
            isb01 = isb01.intersectWith(isb05);
        }
        time3Old = ((float) (System.currentTimeMillis() - start)) / 1000f;

        System.out.println("                    " + time1Old + "    " + time1New + "    " +
                time3Old);
        System.gc();
        System.out.println("--Null     test:    old1    new1    old3    new1'");
        start = System.currentTimeMillis();
        time1Old = ((float) (System.currentTimeMillis() - start)) / 1000f;
        System.gc();

        start = System.currentTimeMillis();
        for (int i = 0; i < count; i++) {
            out = isb01.intersection(isb35);
        }
        time1New = ((float) (System.currentTimeMillis() - start)) / 1000f;
        System.gc();

        start = System.currentTimeMillis();
        time3Old = ((float) (System.currentTimeMillis() - start)) / 1000f;

        System.out.println("                    " + time1Old + "    " + time1New + "    " +
                time3Old);

    }

    private static void testBasics() {
        IndexSpaceID temp;
        System.out.println("\n**********************\n" +
                "***ISBounds Tests***\n" +
                "**********************");

        // Create some IndexSpaceIDs and ISBounds to work with
        IntegerIndexSpaceID id1 = new IntegerIndexSpaceID(0);
        IntegerIndexSpaceID id2 = new IntegerIndexSpaceID(7);
        IntegerIndexSpaceID id3 = new IntegerIndexSpaceID(1, 1);
        IntegerIndexSpaceID id4 = new IntegerIndexSpaceID(6, 6);
        IntegerIndexSpaceID id5 = new IntegerIndexSpaceID(2, 3);
        IntegerIndexSpaceID id6 = new IntegerIndexSpaceID(0, 7);
        IntegerIndexSpaceID id7 = new IntegerIndexSpaceID(1, 2, 3);
        IntegerIndexSpaceID id8 = new IntegerIndexSpaceID(4, 1, 7);
        IntegerIndexSpaceID id9 = new IntegerIndexSpaceID(8, 1, 9);
        IntegerIndexSpaceID id10 = new IntegerIndexSpaceID(3);

        ISBounds db1, db2, db3, db4, db5, db6, db7, result;

        System.out.println("\n\n***ISBounds Constructor and create Tests***");
        db1 = new ISBounds(id1, id2);// 1 dimensional db
        db2 = new ISBounds(id3, id4);// 2 dimensional db
        db3 = new ISBounds(id5, id6);// invert one coordinate
        db4 = new ISBounds(id7, id8);// 3 dimensional db invert 2 coords
        db5 = new ISBounds(new IntegerIndexSpaceID(1, 1, 1),
                new IntegerIndexSpaceID(4, 5, 6));
        db6 = new ISBounds(new IntegerIndexSpaceID(1, -1, 0),
                new IntegerIndexSpaceID(6, 5, 4));
        db7 = new ISBounds(new IntegerIndexSpaceID(0, 3),
                new IntegerIndexSpaceID(0, 3));

        System.out.print(" 1D ISBounds: Should be {(0),(7)}-->" + db1);
        System.out.print("\n 2D ISBounds: Should be {(1,1),(6,6)}-->" + db2);
        System.out.print("\n 2D ISBounds with coord swapping: Should be " +
                "{(0,3),(2,7)}-->" + db3);
        System.out.print("\n 3D ISBounds with coord swapping: Should be " +
                "{(1,1,3),(4,2,7)}-->" + db4);
        System.out.println();
        try {
            ISBounds foo = new ISBounds(id1, id3);
            System.out.println(" ***Error: A DimensionalityException should have been" +
                    " thrown due to mismatched constructor arguments. " + foo);
        } catch (DimensionalityException e) {
            System.out.println(" DimensionalityException correctly thrown due to" +
                    " mismatched constructor arguments.");
        }

        System.out.println("\n\n***Create Tests***");
        ISBounds theCopy = db2.copyTo(id4);
        System.out.print("3D createAt: Should be {(6,6),(11,11)}-->" + theCopy);

        System.out.println("\n\n***Copy Tests***");
        theCopy = (ISBounds) db1.clone();
        System.out.print(" 1D ISBounds clone(): Should be {(0),(7)}-->");
        System.out.println("*** " + theCopy);
        theCopy = (ISBounds) db2.clone();
        System.out.print("\n 2D ISBounds clone(): Should be {(1,1),(6,6)}-->" + theCopy);
        theCopy = (ISBounds) db4.clone();
        System.out.print("\n 3D ISBounds clone(): Should be {(1,1,3),(4,2,7)}-->" + theCopy);

        System.out.println("\n\n***getLower Tests***");
        temp = db1.copyLower();
        System.out.print(" 1D ISBounds getLower(): Should be (0)-->" + temp);
        temp = db2.copyLower();
        System.out.print("\n 2D ISBounds getLower(): Should be (1,1)}-->" + temp);
        temp = db4.copyLower();
        System.out.print("\n 3D ISBounds getLower(): Should be (1,1,3)-->" + temp);

        System.out.println("\n\n***getUpper Tests***");
        temp = db1.copyUpper();
        System.out.print(" 1D ISBounds getUpper(): Should be (7)-->" + temp);
        temp = db2.copyUpper();
        System.out.print("\n 2D ISBounds getUpper(): Should be (6,6)-->" + temp);
        temp = db4.copyUpper();
        System.out.print("\n 3D ISBounds getUpper(): Should be (4,2,7)-->" + temp);

        System.out.println("\n\n***dim Tests***");
        System.out.print(" 1D ISBounds dim(): Should be 1-->" + db1.dim());
        System.out.print("\n 2D ISBounds dim(): Should be 2-->" + db2.dim());
        System.out.print("\n 3D ISBounds dim(): Should be 3-->" + db4.dim());

        System.out.println("\n\n***volume Tests***");
        System.out.print(" 1D ISBounds volume(): Should be 8-->" + db1.volume());
        System.out.print("\n 2D ISBounds volume(): Should be 36-->" + db2.volume());
        System.out.print("\n 3D ISBounds volume(): Should be 40-->" + db4.volume());

        System.out.println("\n\n***getDimensions Tests***");
        System.out.print(" 1D ISBounds getDimensions(): Should be (8)-->" + db1.getDimensions());
        System.out.print("\n 2D ISBounds getDimensions(): Should be (6,6)-->" + db2.getDimensions());
        System.out.print("\n 3D ISBounds getDimensions(): Should be (4,2,5)-->" + db4.getDimensions());

        System.out.println("\n\n***move Tests***");
        db1.move(id10);
        System.out.print(" 1D ISBounds move(): Should be {(3),(10)}-->" + db1);
        db3.move(id5);
        System.out.print("\n 2D ISBounds move(): Should be {(2,6),(4,10)}-->" + db3);
        db4.move(id9);
        System.out.print("\n 3D ISBounds move(): Should be {(9,2,12),(12,3,16)}-->" + db4);
        id8.negate();
        db4.move(id8);
        System.out.print("\n 3D ISBounds move() in negative direction: Should be " +
                "{(5,1,5),(8,2,9)}-->" + db4);
        db4.move(id8);
        System.out.print("\n 3D ISBounds move() in negative direction: Should be " +
                "{(1,0,-2),(4,1,2)}-->" + db4);

        System.out.println("\n\n***moveTo Tests***");
        db1.move(id10);
        System.out.print(" 1D ISBounds move(): Should be {(6),(13)}-->" + db1);
        db3.move(id5);
        System.out.print("\n 2D ISBounds move(): Should be {(4,9),(6,13)}-->" + db3);
        db4.move(id9);
        System.out.print("\n 3D ISBounds move(): Should be {(9,1,7),(12,2,11)}-->" + db4);

        System.out.println("\n\n***BoundingVolume Tests***");
        db2.boundingVolume(db3);
        System.out.println(" 2D BoundingVolume Test: Should be " +
                "{(1,1),(6,13)}-->" + db2);

        theCopy = (ISBounds) db5.clone();
        theCopy.boundingVolume(db6);
        System.out.println(" 3D BoundingVolume Test: Should be " +
                "{(1,-1,0),(6,5,6)}-->" + theCopy);

        System.out.println("\n\n***Intersection Tests***");
        System.out.println("Using ISBounds intersection(ISBounds b2)");
        db2 = new ISBounds(new IntegerIndexSpaceID(4, 9), new IntegerIndexSpaceID(6, 13));
        db3 = new ISBounds(new IntegerIndexSpaceID(4, 9), new IntegerIndexSpaceID(6, 13));
        db5 = new ISBounds(new IntegerIndexSpaceID(1, 1, 1), new IntegerIndexSpaceID(4, 5, 6));
        db6 = new ISBounds(new IntegerIndexSpaceID(1, -1, 0), new IntegerIndexSpaceID(6, 5, 4));

        result = db2.intersection(db3);
        System.out.println(" 2D Intersection Test: Should be " +
                "{(4,9),(6,13)}-->" + result);

        theCopy = (ISBounds) db2.clone();
        theCopy.move(new IntegerIndexSpaceID(10, 10));
        result = theCopy.intersection(db2);
        System.out.println(" 2D Intersection Test: Should be null-->" + result);

        theCopy = (ISBounds) db2.clone();
        theCopy.move(new IntegerIndexSpaceID(1, 2));
        result = theCopy.intersection(db2);
        System.out.println(" 2D Intersection Test: Should be " +
                "{(5,11),(6,13)}-->" + result);

        theCopy = (ISBounds) db2.clone();
        theCopy.move(new IntegerIndexSpaceID(-1, -2));
        result = theCopy.intersection(db2);
        System.out.println(" 2D Intersection Test: Should be " +
                "{(4,9),(5,11)}-->" + result);

        theCopy = new ISBounds(
                new IntegerIndexSpaceID(1, 1),
                new IntegerIndexSpaceID(2, 2));
        db7 = new ISBounds(
                new IntegerIndexSpaceID(0, 3),
                new IntegerIndexSpaceID(0, 3));
        result = db7.intersection(theCopy);
        System.out.println(" 2D Intersection Test: Should be null-->" + result);

        db7 = new ISBounds(
                new IntegerIndexSpaceID(0, 0),
                new IntegerIndexSpaceID(3, 3));
        result = theCopy.intersection(db7);
        System.out.println(" 2D Intersection Test: Should be {(1,1),(2,2)}-->" +
                result);

        theCopy = (ISBounds) db6.clone();
        result = theCopy.intersection(db5);
        System.out.println(" 3D Intersection Test: Should be " +
                "{(1,1,1),(4,5,4)}-->" + result);

        System.out.println("Using ISBounds intersection3" +
                "(ISBounds b2, int max[], int min[])");

        db2 = new ISBounds(new IntegerIndexSpaceID(4, 9), new IntegerIndexSpaceID(6, 13));
        db3 = new ISBounds(new IntegerIndexSpaceID(4, 9), new IntegerIndexSpaceID(6, 13));
        db5 = new ISBounds(new IntegerIndexSpaceID(1, 1, 1), new IntegerIndexSpaceID(4, 5, 6));
        db6 = new ISBounds(new IntegerIndexSpaceID(1, -1, 0), new IntegerIndexSpaceID(6, 5, 4));

        result = db2.intersection(db3);
        System.out.println(" 2D Intersection Test: Should be " +
                "{(4,9),(6,13)}-->" + result);

        theCopy = (ISBounds) db2.clone();
        theCopy.move(new IntegerIndexSpaceID(10, 10));
        result = theCopy.intersection(db2);
        System.out.println(" 2D Intersection Test: Should be null-->" + result);

        theCopy = (ISBounds) db2.clone();
        theCopy.move(new IntegerIndexSpaceID(1, 2));
        result = theCopy.intersection(db2);
        System.out.println(" 2D Intersection Test: Should be " +
                "{(5,11),(6,13)}-->" + result);

        theCopy = (ISBounds) db2.clone();
        theCopy.move(new IntegerIndexSpaceID(-1, -2));
        result = theCopy.intersection(db2);
        System.out.println(" 2D Intersection Test: Should be " +
                "{(4,9),(5,11)}-->" + result);

        theCopy = new ISBounds(
                new IntegerIndexSpaceID(1, 1),
                new IntegerIndexSpaceID(2, 2));
        db7 = new ISBounds(
                new IntegerIndexSpaceID(0, 3),
                new IntegerIndexSpaceID(0, 3));
        result = db7.intersection(theCopy);
        System.out.println(" 2D Intersection Test: Should be null-->" + result);

        db7 = new ISBounds(
                new IntegerIndexSpaceID(0, 0),
                new IntegerIndexSpaceID(3, 3));
        result = theCopy.intersection(db7);
        System.out.println(" 2D Intersection Test: Should be {(1,1),(2,2)}-->" +
                result);

        theCopy = (ISBounds) db6.clone();
        result = theCopy.intersection(db5);
        System.out.println(" 3D Intersection Test: Should be " +
                "{(1,1,1),(4,5,4)}-->" + result);

        System.out.println("------------ test return 'this'  ------------------");
        db1 = new ISBounds(
                new IntegerIndexSpaceID(0, 0),
                new IntegerIndexSpaceID(1, 1));
        db2 = new ISBounds(new IntegerIndexSpaceID(4, 9), new IntegerIndexSpaceID(6, 13));
        db3 = new ISBounds(new IntegerIndexSpaceID(5, 3), new IntegerIndexSpaceID(10, 12));
        db4 = new ISBounds(new IntegerIndexSpaceID(0, 0, 0), new IntegerIndexSpaceID(9, 9, 6));
        db5 = new ISBounds(new IntegerIndexSpaceID(1, 1, 1), new IntegerIndexSpaceID(4, 5, 6));
        db6 = new ISBounds(new IntegerIndexSpaceID(1, -1, 0), new IntegerIndexSpaceID(10, 5, 8));

        System.out.println(" copy(ISB): both should be [4,9] to [6,13]" +
                (db1.copy(db2)) + "     " + db1);
        System.out.println(" 2d boundingVolume: both should be [4,3] to [10,13]" +
                (db3.boundingVolume(db2)) + "    " + db3);
        System.out.println(" 3d boundingVolume: both should be [0,-1,0] to [10,9,8]" +
                (db6.boundingVolume(db4)) + "    " + db6);
        System.out.println(" copyAndMove(ISB): both should be [5,10] to [7,14]" +
                (db1.copyAndMove(db2, new int[]{1, 1})) + "     " + db1);
        // db1 takes db2's extent of (2,4) at (1,1), which gives (1,1)-(3,5).
        System.out.println(" copyAndMoveTo(ISB): both should be [1,1] to [3,5]" +
                (db1.copyAndMoveTo(db2, new int[]{1, 1})) + "     " + db1);
        System.out.println(" move(): both should be [5,10] to [7,14]" +
                (db2.move(new int[]{1, 1})) + "     " + db2);
        System.out.println(" moveTo(): both should be [1,1] to [3,5]" +
                (db2.moveTo(new int[]{1, 1})) + "     " + db2);
        System.out.println(" moveToOrigin(): both should be [0,0] to [2,4]" +
                (db2.moveToOrigin()) + "     " + db2);
        System.out.println(" setLower(ISB): both should be [0,0,0] to [4,5,6]" +
                (db5.setLower(db4.copyLowerArray())) + "     " + db5);
        System.out.println(" setUpper(ISB): both should be [0,0,0] to [9,9,6]" +
                (db5.setUpper(db4.copyUpperArray())) + "     " + db5);
        db5 = new ISBounds(new IntegerIndexSpaceID(1, 1, 1), new IntegerIndexSpaceID(4, 5, 6));
        System.out.println(" setLower(ISB): both should be [0,0,0] to [4,5,6]" +
                (db5.setLower(db4.copyLower())) + "     " + db5);
        System.out.println(" setUpper(ISB): both should be [0,0,0] to [9,9,6]" +
                (db5.setUpper(db4.copyUpper())) + "     " + db5);
        db5 = new ISBounds(new IntegerIndexSpaceID(1, 1, 1),
                new IntegerIndexSpaceID(4, 5, 6));
        System.out.println(" dopyLower(ISB): both should be [0,0,0] to [4,5,6]" +
                (db5.copyLower(db4.copyLowerArray())) + "     " + db5);
        System.out.println(" copyUpper(ISB): both should be [0,0,0] to [9,9,6]" +
                (db5.copyUpper(db4.copyUpperArray())) + "     " + db5);

        System.out.println();
        System.out.println("Speed Test:  intersection() vs. " +
                "intersection2() vs. intersection3() [in 3D]");
        System.out.println(" With non-null intersection:");
        ISBounds dst = new ISBounds(new IntegerIndexSpaceID(1, 2, 3),
                new IntegerIndexSpaceID(10, 11, 12));
        ISBounds src = new ISBounds(new IntegerIndexSpaceID(4, 5, 6),
                new IntegerIndexSpaceID(12, 13, 14));
        long startTime;
        long stopTime;

        System.gc();
        startTime = System.currentTimeMillis();
        for (int i = 0; i < 1000000; i++) {
            dst.intersects(src);
        }
        stopTime = System.currentTimeMillis();
        System.out.println("  Time for one Million intersects()" + " calls: " +
                (stopTime - startTime) + " milliseconds.");

        System.gc();
        startTime = System.currentTimeMillis();

        System.out.println();
        System.out.println("Speed Test:  assign() vs. copy()");

        dst = new ISBounds(new IntegerIndexSpaceID(1, 2, 3),
                new IntegerIndexSpaceID(10, 11, 12));
        src = new ISBounds(new IntegerIndexSpaceID(4, 5, 6),
                new IntegerIndexSpaceID(12, 13, 14));
        startTime = System.currentTimeMillis();
        for (int i = 0; i < 1000000; i++) {
            // copy() allocates new arrays on each call. assign() below only shares src's arrays
            // with dst.
            dst = src.copy();
        }
        stopTime = System.currentTimeMillis();
        System.out.println("Time for one Million copies: " +
                (stopTime - startTime) + " milliseconds.");

        startTime = System.currentTimeMillis();
        for (int i = 0; i < 1000000; i++) {
            dst.assign(src);
        }
        stopTime = System.currentTimeMillis();
        System.out.println("Time for one Million assigns: " +
                (stopTime - startTime) + " milliseconds.");
    }
}
