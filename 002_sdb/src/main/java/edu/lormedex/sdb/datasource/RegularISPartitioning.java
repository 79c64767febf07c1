package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Globals;

/* class RegularISPartitioning - implements common DataSourcePartitioning operations
 * where the relative size and boundaries of each partition is the same.
 *
 ***/
public class RegularISPartitioning extends ISPartitioning {

    /**
     * Size of one partition along each axis, in input-space index units; every mapping below
     * divides or multiplies by it.
     */
    protected int[] partitionDimensions;

    /** Following fields are used in implementing common public methods
     */
    protected long[] axisWeights;
    /**
     * Scratch buffer shared by containingOffset and getOffsetBounds. Each call overwrites it, so
     * only one such call per instance may run at a time.
     */
    protected int[] tempCoords;

    // The ordering of iteration over the partition space when linearized iteration is needed
    protected AxisOrdering ordering;

    /** constructors */
    /* public RegularISPartitioning(ISBounds partitioningBounds, ISBounds spaceBounds)
     *
     * create a partitioning of space spaceBounds into regular partitions defined by partitioningBounds.
     * The partitionDimensions array is defined by dividing the size of each axis by the number of
     * elements corresponding to that axis in the partitioning bounds.  So choosing a partitioningBounds
     * of <0,0,0,0> to <1,1,1,1> creates 2^4 = 16 equally sized partitions.
     *
     * Use axisWeights and ordering to naively iterate over partitions in the order (0,1,2,3),
     * probably not ideal for performane.
     *
     */
    public RegularISPartitioning(ISBounds partitioningBounds, ISBounds spaceBounds) {
        super(partitioningBounds, spaceBounds);
        int d = dimensionality;
        partitionDimensions = new int[d];
        tempCoords = new int[d];
        ordering = new AxisOrdering(d);
        // Weights come from the partitioning bounds, so offsets count partitions, not input-space
        // elements.
        axisWeights = ordering.makeAxisWeights(partitioningBounds);
        // Sizes round up: an axis of 10 split 3 ways gives partitions of 4 (the last one holds 2),
        // so every coordinate maps into the partitioning bounds.
        for (int i = 0; i < d; i++)
            partitionDimensions[i] = (spaceBounds.getDimension(i) + partitioningBounds.getDimension(i) - 1) / partitioningBounds.getDimension(i);
    }


    /* public RegularISPartitioning(ISBounds partitioningBounds,
     *                              ISBounds spaceBounds,
     *                              AxisOrdering ordering)
     *
     * create a partitioning of space spaceBounds into regular partitions defined by partitioningBounds.
     * The partitionDimensions array is defined by dividing the size of each axis by the number of
     * elements corresponding to that axis in the partitioning bounds.  So choosing a partitioningBounds
     * of <0,0,0,0> to <1,1,1,1> creates 2^4 = 16 equally sized partitions.
     *
     * Use axisWeights and ordering to naively iterate over partitions.
     *
     */
    public RegularISPartitioning(ISBounds partitioningBounds,
                                 ISBounds spaceBounds,
                                 AxisOrdering ordering) {
        super(partitioningBounds, spaceBounds);
        int d = dimensionality;
        partitionDimensions = new int[d];
        tempCoords = new int[d];
        this.ordering = ordering.copy();
        // Weights are taken from the argument at construction; later changes to the caller's
        // ordering do not reach this instance.
        axisWeights = ordering.makeAxisWeights(partitioningBounds);
        for (int i = 0; i < d; i++)
            partitionDimensions[i] = (spaceBounds.getDimension(i) + partitioningBounds.getDimension(i) - 1) / partitioningBounds.getDimension(i);

    }

    /* public RegularISPartitioning(IndexSpaceID partitionDimensions,
     * 				   ISBounds spaceBounds)
     *
     * creates a regular partitioning given the dimensions of each partition
     * and the space to partition.
     */
    public RegularISPartitioning(IndexSpaceID partitionDimensions,
                                 ISBounds spaceBounds) {
        super(partitionDimensions, spaceBounds);
        int d = dimensionality;
        this.partitionDimensions = partitionDimensions.getCoords(new int[dimensionality]);
        tempCoords = new int[d];
        ordering = new AxisOrdering(d);
        // Must follow super(), which sets up the partitioning bounds these weights are built from.
        axisWeights = ordering.makeAxisWeights(getPartitioningBounds());
    }


    /* constructor: same as the previous one, with the addition of an AxisOrdering
     */

    public RegularISPartitioning(IndexSpaceID partitionDimensions,
                                 ISBounds spaceBounds,
                                 AxisOrdering ordering) {
        super(partitionDimensions, spaceBounds);
        int d = dimensionality;
        this.partitionDimensions = partitionDimensions.getCoords(new int[dimensionality]);
        tempCoords = new int[d];
        this.ordering = ordering.copy();
        axisWeights = ordering.makeAxisWeights(getPartitioningBounds());
    }

    /********************
     * public RegularISPartitioning project(int axis)
     * - return a new RegularISPartitioning corresponding to a projection of the this on axis i.
     */
    public RegularISPartitioning project(int axis) {
        RegularISPartitioning result = new RegularISPartitioning(
                new IntegerIndexSpaceID(this.partitionDimensions).project(axis),
                this.getSpaceBounds().project(axis));
        return result;
    }

    /********************************
     * InputSpace partitioning operations
     */
    /* long[] getAxisWeights() */
    long[] getAxisWeights() {
        return axisWeights;
    }

    /* AxisOrdering getOrdering() */
    AxisOrdering getOrdering() {
        return ordering;
    }

    /* map - see Dimensioned.map */
    @Override
    public final IndexSpaceID map(IndexSpaceID p) {
        // The result starts as a copy of p and then gets partition coordinates. With lower bound 0
        // and size 5, coordinate 7 maps to partition 1. Java division truncates toward zero, so a
        // coordinate up to one partition below the lower bound also maps to 0.
        IndexSpaceID id = new IntegerIndexSpaceID(p);
        int[] scoords = p.refCoords();
        int[] dcoords = id.refCoords();
        for (int i = 0; i < dimensionality; i++)
            dcoords[i] = (scoords[i] - spaceLowerBounds[i]) / partitionDimensions[i];
        return id;
    }

    /**
     * Writes into d and returns it. s and d may be the same object, because each axis reads s
     * before writing d at the same index.
     */
    public final IndexSpaceID map(IndexSpaceID s, IndexSpaceID d) {
        int[] scoords = s.refCoords();
        int[] dcoords = d.refCoords();
        for (int i = 0; i < dimensionality; i++)
            dcoords[i] = (scoords[i] - spaceLowerBounds[i]) / partitionDimensions[i];
        return d;
    }

    /**
     * Converts in place; the caller's array is overwritten with partition coordinates.
     */
    final void map(int[] coords) {
        for (int i = 0; i < dimensionality; i++)
            coords[i] = (coords[i] - spaceLowerBounds[i]) / partitionDimensions[i];
    }


    @Override
    public final ISBounds map(ISBounds bounds) {
        // Mapping works on newBounds, so the caller's bounds are left as given. The two corners
        // become the first and last partitions touched.
        ISBounds newBounds = new ISBounds(bounds);
        int[] lower = newBounds.getLowerArray();
        int[] upper = newBounds.getUpperArray();
        map(lower);
        map(upper);
        return newBounds;
    }

    /* containingOffset - see Partitioning.containingOffset */
    public final long containingOffset(IndexSpaceID id) {
        int[] coords = id.refCoords();
        for (int i = 0; i < dimensionality; i++)
            tempCoords[i] = (coords[i] - spaceLowerBounds[i]) / partitionDimensions[i];
        // Linearizes the partition coordinates held in the shared tempCoords.
        return AxisOrdering.computeOffset(tempCoords, axisWeights);
    }

    /* elementOffset - see Partitioning.elementOffset */
    public final long elementOffset(IndexSpaceID id) {
        // Weights are applied to id unchanged, so id must already be in partition coordinates.
        return AxisOrdering.computeOffset(id, axisWeights);
    }

    /************** utility operations ***********
     * used for efficienty translation between representations
     *
     */
    int[] getPartitionDimensionsArray() {
        return partitionDimensions;
    }

    /* getGeometricBounds - return an ISBounds representing
     * the hyperrectangular size of each partition, not bounds within input space.
     */
    public ISBounds getGeometricBounds() {
        return new ISBounds(partitionDimensions);
    }

    /**
     * long volume() - return the volume of the partitioning.  If there is a remainder along any axis
     * the size is rounded up to ceiling(size/partitionSize) (probably should add "remainder" partition
     * to class definition and code uses.
     */
    public long volume() {
        long volume = 1;
        for (int i = 0; i < dimensionality; i++)
            volume *= (long) (int) Math.ceil((float) spaceDimensions[i] / (float) partitionDimensions[i]);
        return volume;
    }

    /**
     * long partitionVolume() - return the volume of an individual partition.
     */
    public long partitionVolume() {
        long volume = 1;
        for (int i = 0; i < dimensionality; i++)
            volume *= partitionDimensions[i];
        return volume;
    }

    /************
     * partition mapping operations
     */
    /* mapToSpace(ISBounds partitionBounds)
     * map a set of partition index bounds to InputSpace index bounds
     */
    public ISBounds mapToSpace(ISBounds partitionBounds) {
        IndexSpaceID partitionLow = partitionBounds.copyLower();
        IndexSpaceID partitionUpper = partitionBounds.copyUpper();
        return new ISBounds(mapToSpaceLower(partitionLow), mapToSpaceUpper(partitionUpper));
    }

    /* mapToSpace(IndexSpaceID partitionID)
     * map a partition index to a set of bounds in the input space.
     */
    public ISBounds mapToSpace(IndexSpaceID partitionID) {
        int[] lower = new int[dimensionality];
        int[] upper = new int[dimensionality];
        int[] id = new int[dimensionality];
        partitionID.getCoords(id);
        for (int i = 0; i < dimensionality; i++) {
            // Partition 1 with size 5 covers 5..9 inclusive.
            lower[i] = spaceLowerBounds[i] + partitionDimensions[i] * id[i];
            upper[i] = lower[i] + partitionDimensions[i] - 1;
        }
        return new ISBounds(new IntegerIndexSpaceID(lower),
                new IntegerIndexSpaceID(upper));
    }

    /* mapToSpaceLower(IndexSpaceID partitionID)
     *    map an index in partition space to the lower corner of its bounds
     */
    private IndexSpaceID mapToSpaceLower(IndexSpaceID partitionID) {
        int[] lower = new int[dimensionality];
        int[] id = new int[dimensionality];
        partitionID.getCoords(id);
        for (int i = 0; i < dimensionality; i++)
            lower[i] = spaceLowerBounds[i] + partitionDimensions[i] * id[i];
        return new IntegerIndexSpaceID(lower);
    }

    /* mapToSpaceUpper(IndexSpaceID partitionID)
     *    map an index in partition space to the upper corner of its bounds
     */
    private IndexSpaceID mapToSpaceUpper(IndexSpaceID partitionID) {
        int[] lower = new int[dimensionality];
        int[] upper = new int[dimensionality];
        int[] id = new int[dimensionality];
        partitionID.getCoords(id);
        for (int i = 0; i < dimensionality; i++) {
            lower[i] = spaceLowerBounds[i] + partitionDimensions[i] * id[i];
            upper[i] = lower[i] + partitionDimensions[i] - 1;
        }
        return new IntegerIndexSpaceID(upper);
    }

    /* public final int getPartitionBoundary(IndexSpaceID partitionID, int axis, boolean upper)
     *
     * return the boundary of a partition given its indexed ID and axis.
     */
    public final int getPartitionBoundary(IndexSpaceID partitionID, int axis, boolean upper) {
        int[] coords = partitionID.refCoords();
        // This is the same lower edge that getIndexedBounds produces.
        int lowerBoundary = spaceLowerBounds[axis] + coords[axis] * partitionDimensions[axis];
        if (upper) {
            // The upper value is exclusive: it is the first index of the next partition, not the
            // last index of this one.
            return lowerBoundary + partitionDimensions[axis];
        } else {
            return lowerBoundary;
        }
    }

    /* public final int getContainingPartitionBoundary(IndexSpaceID id, int axis, boolean upper)
     *
     * return the boundary of a partition containing a location given an index and axis.
     */
    public final int getContainingPartitionBoundary(IndexSpaceID id, int axis, boolean upper) {
        int[] coords = id.refCoords();
        if (upper) {
            // Rounds down to a partition edge, then adds size-1 for the inclusive
            // last index. Coordinate 7 with lower 0 and size 5 gives 9.
            return spaceLowerBounds[axis] + (coords[axis] - spaceLowerBounds[axis]) / partitionDimensions[axis] * partitionDimensions[axis]
                    + partitionDimensions[axis] - 1;
        } else {
            return spaceLowerBounds[axis] + (coords[axis] - spaceLowerBounds[axis]) / partitionDimensions[axis] * partitionDimensions[axis];
        }
    }

    /* public final ISBounds getContainingPartitionBounds(IndexSpaceID id, ISBounds bounds)
     *
     *  return by the passed in bounds the coordinates of the partition containing the specified point.
     * This implementation is probably not efficient.
     */
    public final ISBounds getContainingPartitionBounds(IndexSpaceID id) {
        // The new bounds only serve as storage of the right dimensionality; both corners are
        // overwritten.
        return getContainingPartitionBounds(id, new ISBounds(id));
    }

    public final ISBounds getContainingPartitionBounds(IndexSpaceID id, ISBounds bounds) {
        int d = dimensionality;
        int[] coords = id.refCoords();
        int[] lower = bounds.getLowerArray();
        int[] upper = bounds.getUpperArray();
        for (int i = 0; i < d; i++) {
            // Lower is the relative coordinate rounded down to a partition multiple, moved back by
            // the space lower bound. Coordinate 7 with lower 0 and size 5 gives 5..9.
            lower[i] = spaceLowerBounds[i] + (coords[i] - spaceLowerBounds[i]) / partitionDimensions[i] * partitionDimensions[i];
            upper[i] = lower[i] + partitionDimensions[i] - 1;
        }
        return bounds;
    }


    /**************
     * getPartitionIterator - define a ISBoundsIterator that iterates over all of the partitions intersecting an input space
     *     - the resulting iterator returns coordinates in the partition space
     *     - if the subSpace->axis range is not a multiple of partitionDimensions[axis], partitions
     *         will not be truncated but will be rounded to full partition bounds.
     */
    @Override
    public ISBoundsIterator getPartitionIterator(ISBounds subSpace) {
        // Passing the space lower bound lets the iterator yield partition coordinates, not
        // input-space ones. Partial partitions at the edges come back as full partitions.
        return new ISBoundsIterator(subSpace, new IntegerIndexSpaceID(spaceLowerBounds), partitionDimensions);
    }

    /**************
     * getPartitionIterator - define a ISBoundsIterator that iterates over all of the partitions intersecting an input space
     *     - the resulting iterator returns coordinates in the partition space
     *     - if the subSpace->axis range is not a multiple of partitionDimensions[axis], partitions
     *         will not be truncated but will be rounded to full partition bounds.
     */
    public ISBoundsIterator getPartitionIterator(ISBounds subSpace, ISBoundsIterator iter) {
        // Reuses the caller's iterator instead of allocating a new one.
        iter.set(subSpace, spaceLowerBounds, partitionDimensions);
        return iter;
    }

    /**************
     * getIndexedBounds - compute bounds for a partition after it has been indexed.
     *
     * This method will perform the inverse operation of ISBoundsIterator.map()
     * Equivalent to calling mapToSpace on partitionSpaceID but using the
     * preallocated bounds passed in by the caller.
     *
     * @param bounds - preallocated ISBounds object.
     * @param partitioningIndex - coordinates of the partition.
     */
    @Override
    public ISBounds getIndexedBounds(ISBounds bounds, IndexSpaceID partitioningIndex) {
        int d = dimensionality;
        int[] coords = partitioningIndex.refCoords();
        int[] lower = bounds.getLowerArray();
        int[] upper = bounds.getUpperArray();
        for (int i = 0; i < d; i++) {
            // Inverse of map: partition 2 with lower bound 0 and size 5 gives 10..14 inclusive.
            lower[i] = spaceLowerBounds[i] + coords[i] * partitionDimensions[i];
            upper[i] = lower[i] + partitionDimensions[i] - 1;
        }
        return bounds;
    }

    /**************
     * getOffsetBounds - compute the bounds for a partition given the global offset.
     *
     * Equivalent to calling mapToSpace on computeCoords( partitionOffset )
     * Results are returned in the caller supplied ISBounds object.
     *
     * @param bounds - preallocated ISBounds object.
     * @param offset - partition offset index
     */
    public ISBounds getOffsetBounds(ISBounds bounds, long offset) {
        int d = dimensionality;
        // Decodes the offset into the shared tempCoords, which are then used on the next lines.
        ordering.computeCoords(offset, tempCoords, axisWeights);
        int[] lower = bounds.getLowerArray();
        int[] upper = bounds.getUpperArray();
        for (int i = 0; i < d; i++) {
            lower[i] = spaceLowerBounds[i] + tempCoords[i] * partitionDimensions[i];
            upper[i] = lower[i] + partitionDimensions[i] - 1;
        }
        return bounds;
    }


    /**************
     * getOffsetID - convert a global offset to partition index coordinates.
     *
     * Equivalent to calling indexedID on ordering.computeCoords( partitionOffset )
     * Results are returned in the caller supplied IndexSpaceID object.
     *
     * @param id - preallocated IndexSpaceID object to hold coordinates.
     * @param offset - partition offset index
     */
    public IndexSpaceID getOffsetID(long offset) {
        return getOffsetID(new IntegerIndexSpaceID(new int[dimensionality]), offset);
    }

    public IndexSpaceID getOffsetID(IndexSpaceID id, long offset) {
        // Writes straight into id's coordinate array, which must hold dimensionality entries.
        ordering.computeCoords(offset, id.refCoords(), axisWeights);
        return id;
    }

    /**************
     * partitionOffset - given a set of cartesian partition coordinates,
     *      return the linearized block offset value.
     */
    public final long partitionOffset(IndexSpaceID id) {
        // Same linearization as containingOffset, but the coordinates are taken as already in
        // partition space.
        return AxisOrdering.computeOffset(id.refCoords(), axisWeights);
    }


    /* toString - see java.lang.Object.toString */
    @Override
    public String toString() {
        return toString("");
    }

    /* toString - see java.lang.Object.toString */
    @Override
    public String toString(String indent) {
        String indent2 = indent + Globals.toStringIndent;
        int d = dimensionality;
        StringBuffer result = new StringBuffer(indent + "{ RegularISPartitioning:\n");
        result.append(super.toString(indent2) + "\n");
        result.append(indent2 + "geometric partition dimensions=<");
        int i;
        // The loop stops one short so the last size is closed with '>' instead of a comma. With
        // zero dimensions the index after the loop is out of range.
        for (i = 0; i < d - 1; i++)
            result.append(partitionDimensions[i] + ", ");
        result.append(partitionDimensions[i] + ">\n");
        result.append(indent + "}");
        return new String(result);
    }

    /****************
     * main for testing
     */
    public static void main(String[] argv) {
        ISBounds pBounds = new ISBounds(new int[]{2, 2});
        ISBounds spaceBounds = new ISBounds(new int[]{10, 10});
        RegularISPartitioning p = new RegularISPartitioning(pBounds, spaceBounds);
        ISBounds bounds2 = p.getContainingPartitionBounds(new IntegerIndexSpaceID(new int[]{0, 0}));
        System.out.println(bounds2);
        // Reuses bounds2 as the output of the second lookup, so the first result is overwritten
        // before printing.
        p.getContainingPartitionBounds(new IntegerIndexSpaceID(new int[]{5, 5}), bounds2);
        System.out.println(bounds2);
    }
}
