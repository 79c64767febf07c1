/*
 * Walks a fixed-size block across an integer index space, moving to one new block position per
 * call to next and advancing the axes like an odometer. The iterator is itself an ISBounds: its
 * inherited lower and upper arrays hold the current block, clipped to the space bounds kept in
 * lbounds and ubounds. Block origins sit on a grid that starts at anchor and repeats every
 * steps[i] cells, where steps is the block shape plus an optional gap on each axis. Constructors
 * check shape and gaps and then call init to place the first block. next then advances the axes in
 * the order given by the AxisOrdering, and fullShape records which axes of the current block were
 * clipped.
 */
package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.DimensionalityError;
import edu.lormedex.sdb.common.Globals;
import edu.lormedex.sdb.common.IllegalArgumentError;
import edu.lormedex.sdb.common.SDBIterator;

public class ISBoundsIterator extends ISBounds implements Cloneable, SDBIterator {

    /**
	 * serial Version UID
	 */
	private static final long serialVersionUID = 0L;

    /**
     * Decides which axis next advances first; it is either ordering.copy() of the argument or a
     * default built for the space's dimension.
     */
    protected AxisOrdering ordering;
    /**
     * Set to true by init and end, and set to false by next once no further block exists.
     */
    protected boolean valid = false;
    /**
     * Per axis, true when the current block was not clipped by the space bounds on that axis.
     */
    protected boolean[] fullShape;


    /**
     * Block extent per axis; each entry is meant to be greater than zero.
     */
    protected int[] shape;
    /**
     * Distance between successive block origins on each axis, equal to the shape plus the gap.
     */
    protected int[] steps;
    /**
     * Grid origin per axis, always in the range (lbounds - steps, lbounds] once an init or set has
     * run.
     */
    protected int[] anchor;

    /**
     * Inclusive bounds of the whole space being walked, kept apart from the inherited lower and
     * upper that hold the current block.
     */
    protected int[] ubounds;
    protected int[] lbounds;

    /**
     * Copy of the space bounds taken by the init overloads that receive an ISBounds.
     */
    protected ISBounds spaceBnds = null;



    /**
     * Places block origins at the space's lower corner, with no gaps and the default axis
     * ordering.
     */
    public ISBoundsIterator(ISBounds space, int[] shape) {
        this(space, shape, null, new AxisOrdering(space.dim()));
    }


    /**
     * Takes the block shape from the extent of another ISBounds, read into an array sized to the
     * space.
     */
    public ISBoundsIterator(ISBounds space, ISBounds shape) {
        this(space, shape.getDimensions(new int[space.dim()]), null, new AxisOrdering(space.dim()));
    }


    public ISBoundsIterator(ISBounds space, int[] shape, AxisOrdering ordering) {
        this(space, shape, null, ordering);
    }

    public ISBoundsIterator(ISBounds space, ISBounds shape, AxisOrdering ordering) {
        this(space, shape.getDimensions(new int[space.dim()]), null, ordering);
    }



    /**
     * Anchor variants shift the grid so that one block origin falls on the given anchor; a null
     * ordering becomes the default one.
     */
    public ISBoundsIterator(ISBounds space, IntegerIndexSpaceID anchor, int[] shape ) {
        this(space, anchor, shape, null, null);
    }


    public ISBoundsIterator(ISBounds space, IntegerIndexSpaceID anchor, int[] shape, AxisOrdering ordering ) {
        this(space, anchor, shape, null, ordering);
    }


    public ISBoundsIterator(ISBounds space, IntegerIndexSpaceID anchor, int[] shape, int[] gaps) {
        this(space, anchor, shape, gaps, null);
    }


    /**
     * Runs the plain constructor first, which sets the anchor to lbounds, and then realigns the
     * grid to the given anchor.
     */
    public ISBoundsIterator(ISBounds space, IntegerIndexSpaceID anchor, int[] shape, int[] gaps, AxisOrdering ordering) {
        this(space, shape, gaps, ordering);
        init(space, anchor);
    }

    
    public ISBoundsIterator(ISBounds space, int[] shape, int[] gaps) {
        this(space, shape, gaps, new AxisOrdering(space.dim()));
    }
    
    
    /**
     * Every public constructor ends up here; the order is ordering, then shape and steps, then the
     * first block, because init reads steps and shape.
     */
    public ISBoundsIterator(ISBounds space, int[] shape, int[] gaps, AxisOrdering ordering) {
        super(space.dim());

        if (ordering == null) {
            this.ordering = new AxisOrdering(space.dim());
        } else {
            this.ordering = ordering.copy();
        }

        setupAndCheck(shape, gaps);
        init(space);

    }




    /**
     * Leaves shape, steps, anchor and the space bounds unset, so a subclass must set them up
     * before calling init or next.
     */
    protected ISBoundsIterator(int d) {
        super(d);
    }




    /**
     * Allocates shape, steps and anchor at this iterator's dimension; null gaps count as zero. For
     * example, shape 4 with gap 2 gives step 6, skipping two cells between blocks, while gap -1
     * gives step 3, so the blocks overlap by one cell.
     */
    protected final void setupAndCheck(int[] shape, int[] gaps) {
        int d = this.dim();

        this.shape = new int[d];
        this.steps = new int[d];
        this.anchor = new int[d];

        if (gaps == null) {
            gaps = new int[d];
            for (int i = 0; i < d; i++) gaps[i] = 0;
        }

        try {
            for (int i = 0; i < d; i++) {
                if (shape[i] <= 0) new IllegalArgumentError(0,
                        "Shape dimensions must be > 0.");
                this.shape[i] = shape[i];
            }

            for (int i = 0; i < d; i++) {
                steps[i] = this.shape[i] + gaps[i];
                if (steps[i] <= 0)
                    new IllegalArgumentError(0,
                            "A value in the gap array is too large.");
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            new DimensionalityError(0,
                    "The dimensionality of the shape or gaps array doesn't match the iterator space bounds.");
        }
    }


    /**
     * Copies the space bounds, puts the grid origin at the lower corner and places the first
     * block.
     */
    protected void init(ISBounds bounds) {
        spaceBnds = bounds.copy();

        this.ubounds = (int[]) bounds.upper.clone();
        this.lbounds = (int[]) bounds.lower.clone();

        int d = lower.length;
        for (int i = 0; i < d; i++) {
            anchor[i] = lbounds[i];
        }
        init();
    }

    
    /**
     * Sets each grid origin to the largest value no greater than lbounds[i] that is congruent to
     * the anchor modulo steps[i], then places the first block.
     */
    protected void init(ISBounds bounds, IntegerIndexSpaceID anchor) {
        spaceBnds = bounds.copy();
        
        ubounds = (int[]) bounds.upper.clone();
        lbounds = (int[]) bounds.lower.clone();

        int d = lower.length;
        int[] anchorCoords = anchor.refCoords();

        for (int i = 0; i < d; i++) {
            // Anchor above lbounds: with lbounds 0, anchor 5 and step 4, rem is 1 and the origin
            // is 0 - 3 = -3, giving block origins -3, 1, 5.
            if (anchorCoords[i] > lbounds[i]) {
                int rem = (anchorCoords[i] - lbounds[i]) % steps[i];
                if (rem != 0)
                    this.anchor[i] = (lbounds[i] - (steps[i] - rem));
                else
                    this.anchor[i] = lbounds[i];
            } else {
                // Anchor at or below lbounds: with lbounds 0 and step 4, an anchor of -1 or -5
                // both give origin 0 - 1 = -1.
                this.anchor[i] = lbounds[i]
                               - ((lbounds[i] - anchorCoords[i]) % steps[i]);
            }
        }
        init();
    }

    /**
     * Keeps the current space bounds and anchor; because set makes steps equal to the new shape,
     * any gaps are dropped.
     */
    public void setShape(int[] shp) {
        set(new ISBounds(lbounds, ubounds), anchor, shp);
    }

    public void setAll(ISBounds spaceBounds,
                       IndexSpaceID anchor, int[] shp) {
        set(spaceBounds, anchor.getCoords(), shp);
    }

    public void setAnchor(IndexSpaceID anchor) {
        set(new ISBounds(lbounds, ubounds), anchor.getCoords(), shape);
    }

    public void setBounds(ISBounds spaceBounds) {
        set(spaceBounds, anchor, shape);
    }

    public void setBoundsAndShape(ISBounds spaceBounds, int[] shp) {
        set(spaceBounds, anchor, shp);
    }

    /**
     * Reconfigures bounds, shape and anchor in place, making steps equal to shape, realigns the
     * anchor as init(ISBounds, IntegerIndexSpaceID) does, and places the first block. Any
     * exception, such as an index error when the space has more axes than the existing arrays,
     * leads to lower, upper, fullShape and ordering being rebuilt at the space's dimension and the
     * iterator being set up again.
     */
    void set(ISBounds space, int[] anchorCoords, int[] shape) {
        int d = space.dim();
        try {
            for (int i = 0; i < d; i++) {
                this.shape[i] = steps[i] = shape[i];

                lbounds[i] = space.lower[i];
                ubounds[i] = space.upper[i];

                if (anchorCoords[i] > lbounds[i]) {
                    int rem = (anchorCoords[i] - lbounds[i]) % steps[i];

                    if (rem != 0)
                        anchor[i] = (lbounds[i] - (steps[i] - rem));
                    else
                        anchor[i] = lbounds[i];
                } else {
                    anchor[i] = lbounds[i]
                                - ((lbounds[i] - anchorCoords[i]) % steps[i]);
                }
            }

            init();
        } catch (Exception e) {
            lower = new int[d];
            upper = new int[d];
            fullShape = new boolean[d];

            ordering = new AxisOrdering(d);

            setupAndCheck(shape, null);
            init(space, new IntegerIndexSpaceID(anchorCoords));
            new IllegalArgumentError(1,
                    "One or more of the arguments had too large a dimensionality for this iterator.");
        }
    }


    /**
     * Places the first block at the grid origin on every axis and clips it to the space; fullShape
     * is allocated on first use. For example, anchor -1, shape 4 and space 0..7 give block 0..2
     * with fullShape false.
     */
    public void init() {
        if (fullShape == null) fullShape = new boolean[lower.length];
        for (int i = 0; i < lower.length; i++) {
            fullShape[i] = true;
            lower[i] = anchor[i];
            upper[i] = anchor[i] + shape[i] - 1;

            if (lower[i] < lbounds[i]) {
                lower[i] = lbounds[i];
                fullShape[i] = false;
            }


            if (upper[i] > ubounds[i]) {
                upper[i] = ubounds[i];
                fullShape[i] = false;
            }
        }

        valid = true;


    }


    /**
     * Places the block at the last grid origin at or before ubounds. Example: anchor -1, step 4
     * and ubounds 7 give (7 + 1) / 4 = 2, so lower is -1 + 8 = 7, and upper 10 is clipped to 7.
     */
    public void end() {
        for (int i = 0; i < lower.length; i++) {
            fullShape[i] = true;

            lower[i] = anchor[i]+ steps[i] * ((ubounds[i] - anchor[i])/steps[i]);
            upper[i] = lower[i] + shape[i] - 1;

            if (lower[i] < lbounds[i]) {
                lower[i] = lbounds[i];
                fullShape[i] = false;
            }

            if (upper[i] > ubounds[i]) {
                upper[i] = ubounds[i];
                fullShape[i] = false;
            }
        }


        valid = true;
    }


    public final AxisOrdering getAxisOrdering() {
        return this.ordering;
    }

    public final AxisOrdering getOrdering() {
        return this.ordering;
    }
    
    
    /**
     * Extent of the whole space along one axis, not of the block; returns -1 for an axis outside
     * the arrays.
     */
    public final int getAxisLength(int axis) {
        try {
            return ubounds[axis] - lbounds[axis] + 1;
        } catch (ArrayIndexOutOfBoundsException e) {
            new IllegalArgumentError(1, "Argument specifies an illegal axis.");
        }

        return -1;
    }


    public final ISBounds getSpaceBounds() {
        return new ISBounds(new IntegerIndexSpaceID(lbounds), new IntegerIndexSpaceID(ubounds));
    }


    public final ISBounds getSpaceDimensions() {
        return new ISBounds(getSpaceDimensionsArray());
    }

    
    /**
     * Space length per axis as ubounds - lbounds + 1, so bounds 0..7 give 8.
     */
    public final int[] getSpaceDimensionsArray() {
        int d = lbounds.length;
        int[] axisLengths = new int[d];

        for (int i = 0; i < d; i++) {
            axisLengths[i] = ubounds[i] - lbounds[i] + 1;
        }

        return axisLengths;
    }


    public final IndexSpaceID getBlockShape() {
        return new IntegerIndexSpaceID(shape);
    }

    /**
     * Returns the live array that iteration reads, not a copy.
     */
    final int[] getBlockShapeArray() {
        return shape;
    }

    public final IndexSpaceID getSteps() {
        return new IntegerIndexSpaceID(steps);
    }

    /**
     * Returns the live array that iteration reads, not a copy.
     */
    final int[] getStepsArray() {
        return steps;
    }
    
    
    /**
     * Recovers the gaps as steps minus shape, so the clone can rebuild the same grid.
     */
    final int[] getGapsArray() {
        int d = lower.length;
        int[] gaps = new int[d];
        
        for (int i = 0; i < d; i++) gaps[i] = steps[i] - shape[i];
        
        return gaps;
    }
    
    

    /**
     * Returns one axis to its first block; next uses this when it carries into a more significant
     * axis.
     */
    protected void resetAxis(int axisNumber) {
        fullShape[axisNumber] = true;

        lower[axisNumber] =  anchor[axisNumber];
        upper[axisNumber] = lower[axisNumber] + shape[axisNumber] - 1;

        if (lower[axisNumber] < lbounds[axisNumber]) {
            lower[axisNumber] = lbounds[axisNumber];
            fullShape[axisNumber] = false;
        }


        if (upper[axisNumber] > ubounds[axisNumber]) {
            upper[axisNumber] = ubounds[axisNumber];
            fullShape[axisNumber] = false;
        }
    }

    /**
     * Moves one axis to its next block, or returns false when the next origin would pass ubounds.
     * While lower equals lbounds the block may have been clipped at the start, so the new lower is
     * taken from anchor plus step. Example with anchor -1, step 4, shape 4 and space 0..7: blocks
     * 0..2, then 3..6, then 7..7 (not full), then false.
     */
    protected boolean incrementAxis(int axisNumber) {
        fullShape[axisNumber] = true;

        if (lower[axisNumber] == lbounds[axisNumber]) {
            if (anchor[axisNumber]  + steps[axisNumber] > ubounds[axisNumber]) {
                return false;
            } else {
                lower[axisNumber] = anchor[axisNumber]  + steps[axisNumber];
                upper[axisNumber] += steps[axisNumber];

                if (upper[axisNumber] > ubounds[axisNumber]) {
                    upper[axisNumber] = ubounds[axisNumber];
                    fullShape[axisNumber] = false;
                }

                return true;
            }
        } else {
            if (lower[axisNumber] + steps[axisNumber] > ubounds[axisNumber]) {
                return false;
            } else {
                lower[axisNumber] += steps[axisNumber];
                upper[axisNumber] += steps[axisNumber];

                if (upper[axisNumber] > ubounds[axisNumber]) {
                    upper[axisNumber] = ubounds[axisNumber];
                    fullShape[axisNumber] = false;
                }

                return true;
            }
        }
    }


    public boolean valid() {
        return valid;
    }

    
    /**
     * True only when no axis of the current block was clipped.
     */
    public boolean isFullShape() {
        boolean full = true;

        for (int i = 0; i < lower.length && full; i++) {
            if (!fullShape[i]) full = false;
        }

        return full;
    }



    /**
     * Tries the least significant axis first; when that axis is exhausted it is reset and the next
     * axis is tried. When the most significant axis cannot advance, valid becomes false, so later
     * calls return false until init or end is called.
     */
    public boolean next() {
        int d = lower.length;

        if (!valid) return false;

        for (int i = 0; i < d; i++) {
            int axis = ordering.getNthLeastSignificantAxis(i);

            if (incrementAxis(axis)) {
                return true;
            } else {
                if (i  == d - 1) {
                    valid = false;
                    return false;
                } else {
                    resetAxis(axis);
                }
            }
        }

        valid = false;
        return false;
    }



    /**
     * Packs two bits per axis with axis 0 in the lowest bits: 1 when the block touches lbounds and
     * 2 when it touches ubounds. With two axes, axis 1 at its upper bound and axis 0 at its lower
     * bound, axis 1 gives 2, shifted to 8, and axis 0 adds 1, for 9.
     */
    int boundaryCode() {
        int d = lower.length;
        int code = 0;

        for (int i = d - 1; i >= 0; i--) {
            code = code << 2;

            if (lower[i] == lbounds[i]) code |= 0x01;
            if (upper[i] == ubounds[i]) code |= 0x02;
        }

        return code;
    }


    public ISBounds copyBounds() {
        return new ISBounds(lower, upper);
    }

    /**
     * Builds a fresh iterator over the same space, shape and gaps, then copies valid and the
     * current block; its anchor and ordering are the ones that constructor sets.
     */
    public Object clone() {
        int d = lower.length;

        ISBounds space = new ISBounds(lbounds, ubounds);

        ISBoundsIterator cpy = new ISBoundsIterator(space, shape, getGapsArray());

        cpy.valid = this.valid;
        for (int i = 0; i < d; i++) {
            cpy.lower[i] = lower[i];
            cpy.upper[i] = upper[i];
        }

        return cpy;
    }


    public String toString() {
        return toString("");
    }


    /**
     * Each nested line is indented by Globals.toStringIndent more than the given indent.
     */
    public String toString(String indent) {
        String indent2 = indent + Globals.toStringIndent;
        StringBuffer result = new StringBuffer(indent + "{ ISBoundsIterator:\n");

        result.append(indent2 + "valid=" + valid + "\n");
        result.append(indent2 + "fullShape=" + isFullShape() + "\n");
        result.append(indent2 + "Iterator value is: ");
        result.append(super.toString("") + "\n");

        result.append(indent2 + "Iterator Bounds are:");
        result.append(new ISBounds(new IntegerIndexSpaceID(lbounds),
                                   new IntegerIndexSpaceID(ubounds)) + "\n");

        result.append(indent2 + "Iterator Shape is: ");
        result.append(new IntegerIndexSpaceID(shape) + "\n");
        result.append(indent2 + "Iterator Steps are: ");
        result.append(new IntegerIndexSpaceID(steps) + "\n");

        result.append(indent + "}");
        return new String(result);
    }




    /**
     * Builds an iterator whose anchor lies off the space's lower corner, moves it to the last
     * block and back to the first, and prints it.
     */
    public static void main(String[] args) {
        ISBoundsIterator fullnessIter =
            new ISBoundsIterator(new ISBounds(new int[] {8, 8, 8}),
                                 new IntegerIndexSpaceID(new int[] {-1, 0, -1}),
                                 new int[] {4, 4, 4});
        fullnessIter.end();
        fullnessIter.init();
        System.out.println(fullnessIter);
    }
}
