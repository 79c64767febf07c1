package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Globals;
import edu.lormedex.sdb.common.SDBError;

import java.util.ArrayList;

/**
 * Class for dividing bounded index spaces
 * into equal sized parts to generate
 * disk-block and memory-block lists.
 *
 *
 * Implementation notes:
 *
 * IMPORTANT: this class is meant to adhere to a more restrictive set of usage
 * patterns than we allow for other operational data types.  For efficiency
 * and simplicity, it may modify IndexSpaceIDs that are passed as arguments.
 *
 */
public class RegularISPartitioning extends ISPartitioning {
	protected long[] axisWeights;
	/**
	 * Shared scratch space. containingOffset and getOffsetBounds overwrite it, so concurrent calls
	 * on one instance interfere.
	 */
	protected int[] tempCoords; // for doing things like computing containing offsets.
	protected AxisOrdering ordering;
	
	/** 
	 * Partition Index Space with default axis ordering
	 * 
	 * @param         partitioningBounds   Geometric breakdown of the index space.
	 *                                     The data space and partitioning will have the
	 *                                     same dimensionality as this bounding box.
	 * @param         spaceBounds          Bounding box of the index space.
	 */
	public RegularISPartitioning(ISBounds partitioningBounds, ISBounds spaceBounds) {
		super(partitioningBounds, spaceBounds);
		initialize(new AxisOrdering(dimensionality));
	}
	
	/** 
	 * Partition Index Space with an axis ordering that uses the same interface as data source axis ordering
	 * 
	 * @param         partitioningBounds to use in partitioning
	 * @param         spaceBounds of underlying data set
	 * @param         ordering to be used when computing offsets (normal usage: ordering of data set)
	 */
	public RegularISPartitioning(ISBounds partitioningBounds, ISBounds spaceBounds, AxisOrdering ordering) {
		super(partitioningBounds, spaceBounds);
		initialize(ordering.copy());
	}
		
	/** 
	 * Partition Index Space with default axis ordering
	 * 
	 * @param         partitioningShape    Shape of the partitioning of the index space.
	 * @param         spaceBounds          Bounding box of the index space.
	 */
	public RegularISPartitioning(IndexSpaceID partitioningShape, ISBounds spaceBounds) {
		super(partitioningShape, spaceBounds);
		initialize(new AxisOrdering(dimensionality));
	}
	
	/** 
	 * Partition Index Space with an axis ordering that uses the same interface as data source axis ordering
	 * 
	 * @param         partitioningShape to use in partitioning
	 * @param         spaceBounds of underlying data set
	 * @param         ordering to be used when computing offsets (normal usage: ordering of data set)
	 */
	public RegularISPartitioning(IndexSpaceID partitioningShape, ISBounds spaceBounds, AxisOrdering ordering) {
		super(partitioningShape, spaceBounds);
		initialize(ordering.copy());	
	}
	
	/**
	 * Make sure things are set up to allow us to do volume to offset
	 * mapping and other partitioning tasks. 
	 * @param         axisOrdering to be used when computing offsets
	 */

	private void initialize(AxisOrdering axisOrdering) {
		tempCoords =        new int[dimensionality];
		ordering = axisOrdering;
		// Weights span the grid of partitions, not the data space, so offsets count whole
		// partitions.
		axisWeights = ordering.makeAxisWeights(partitioningBounds);

		// add 1 if it's not an integer multiple:
		partitionShape = new int[dimensionality];

		for (int d = 0; d < dimensionality; d++) {
			// Ceiling of the space size over the number of parts. Space 10 in 3 parts gives
			// (9)/3+1 = 4, so the last part runs past the space. Space 8 in 2 parts gives 4.
			partitionShape[d] = (spaceShape[d] - 1)/partitioningShape[d] + 1;
			if (partitionShape[d] <= 0)
				new SDBError(0,"Got bad partition shape value: "+partitionShape[d]+" at index "+d);
		}
	}

	/**
	 * @return        an array of integers specifying the geometric
	 *                dimensions of the partitions of the wrapped Max Bounds.
	 *                This will be as close to the geometric bounds as possible given
	 *                our need to add 1 if the shape is not an exact multiple
	 *                of the geometric bounds.
	 */
	int[] getPartitionShape() {
		// Returns the internal array, so changes by the caller alter this partitioning.
		return partitionShape;
	}
	
	/**
	 * This method exists for efficiency.
	 */
	final int[] getPartitionDimensionsArray() {
		return getPartitionShape();
	}
	
	public RegularISPartitioning project(int axis) {
		// The ordering keeps the other axes in their order, renumbered past the dropped one.
		int[] order = new int[dimensionality - 1];
		for (int i = 0, j = 0; i < dimensionality; i++)
			if (ordering.getAxis(i) != axis)
				order[j++] = ordering.getAxis(i) - (ordering.getAxis(i) > axis ? 1 : 0);
		return new RegularISPartitioning(getPartitioningBounds().project(axis),
										 makeSpaceBounds().project(axis), new AxisOrdering(order));
	}
	
	/**
	 * Absolute, inclusive bounds of the whole space.
	 */
	private ISBounds makeSpaceBounds() {
		int[] upper = new int[dimensionality];
		for (int d = 0; d < dimensionality; d++)
			upper[d] = spaceLowerBounds[d] + spaceShape[d] - 1;
		return new ISBounds(new IntegerIndexSpaceID(spaceLowerBounds.clone()), new IntegerIndexSpaceID(upper));
	}
	
	
	/** 
	 * returns the weights for Ordering arithmetic.
	 */
	long[] getAxisWeights() {
		return axisWeights;
	}
	
	/**
	 * @return ordering object.
	 */
	AxisOrdering getOrdering() {
		return ordering;
	}
	
	@Override
	public final IndexSpaceID map(IndexSpaceID dataPoint) {
		// Partition coordinate is (coord - spaceLower) / partitionShape. With lower 0 and shape 4,
		// coordinate 9 lands in partition 2.
		IndexSpaceID id = new IntegerIndexSpaceID(dataPoint);
		int[] scoords = dataPoint.refCoords();
		int[] dcoords = id.refCoords();
		for (int i = 0; i < dimensionality; i++) {
			dcoords[i] = (scoords[i] - spaceLowerBounds[i])/partitionShape[i];
		}
		return id;
	}
	
	/**
	 * Result is written into d, which is returned. s and d may be the same ID.
	 */
	public final IndexSpaceID map(IndexSpaceID s, IndexSpaceID d) {
		int[] scoords = s.refCoords();
		int[] dcoords = d.refCoords();
		for (int i = 0; i < dimensionality; i++) {
			dcoords[i] = (scoords[i] - spaceLowerBounds[i])/partitionShape[i];
		}
		return d;
		
	}
	
	/**
	 * Maps in place, overwriting coords.
	 */
	final void map(int[] coords) {
		for (int i = 0; i < dimensionality; i++) {
			coords[i] = (coords[i] - spaceLowerBounds[i])/partitionShape[i];
		}
	}
	
	/**
	 * Maps space bounds to the bounds of the partition coordinates that contain them
	 */
	@Override
	public final ISBounds map(ISBounds bounds) {
		// Maps a copy, so both corners become the inclusive range of partitions that the bounds
		// touch.
		ISBounds newBounds = new ISBounds(bounds);
		int[] lower = newBounds.getLowerArray();
		int[] upper = newBounds.getUpperArray();
		map(lower);
		map(upper);
		return newBounds;
	}
	
	/**
	 * Same mapping as map, followed by the partition offset. It uses tempCoords.
	 */
	public final long containingOffset(IndexSpaceID id) {
		int[] coords = id.refCoords();
		for (int i = 0; i < dimensionality; i++) {
			tempCoords[i] = (coords[i] - spaceLowerBounds[i])/partitionShape[i];
		}
		return AxisOrdering.computeOffset(tempCoords, axisWeights);
	}
	
	/**
	 * No division is done here, so id must already be in partition coordinates.
	 */
	public final long elementOffset(IndexSpaceID id) {
		return AxisOrdering.computeOffset(id, axisWeights);	
	}

	public ISBounds getGeometricBounds() {
		return new ISBounds(partitionShape);
	}
	
	public ISBounds mapToSpace(ISBounds partitionBounds) {
		IndexSpaceID partitionLow = partitionBounds.copyLower();
		IndexSpaceID partitionUpper = partitionBounds.copyUpper();
		return new ISBounds(mapToSpaceLower(partitionLow), mapToSpaceUpper(partitionUpper));
	}
	
	/**
	 * Map from "partition coordinates" to no-offset "space coordinates."
	 */
	public ISBounds mapToSpace(IndexSpaceID partitionID) {
		// No-offset: spaceLowerBounds is not added. Partition (1,2) with shape (4,4) gives
		// (4,8)..(7,11).
		int[] lower = new int[dimensionality];
		int[] upper = new int[dimensionality];
		int[] id = new int[dimensionality];
		partitionID.getCoords(id);
		for (int i = 0; i < dimensionality; i++) {
			lower[i] = partitionShape[i]*id[i];
			upper[i] = lower[i] + partitionShape[i] - 1;	
		}
		return new ISBounds(new IntegerIndexSpaceID(lower), new IntegerIndexSpaceID(upper));
	}
	
	public ISBounds[] mapToSpaceParts(ISBounds spaceBnds) {
		ISBoundsIterator subBlockIter = getPartitionIterator(spaceBnds);
		ArrayList<ISBounds> bndsList = new ArrayList<ISBounds>();
		// The iterator is advanced in place, so each state is copied before it is stored.
		while (subBlockIter.valid()) {
			bndsList.add(subBlockIter.copy());
			subBlockIter.next();
		}
		ISBounds[] bndsArray = new ISBounds[bndsList.size()];
		for (int b=0; b < bndsArray.length; ++b) {
			bndsArray[b] = bndsList.get(b);
		}
		return bndsArray;
	}
	
	
	
	/**
	 * Maps a partition ID to the no-offset lower corner of its space bounds
	 */
	private IndexSpaceID mapToSpaceLower(IndexSpaceID partitionID) {
		int[] lower = new int[dimensionality];
		int[] id = new int[dimensionality];
		partitionID.getCoords(id);
		for (int i = 0; i < dimensionality; i++) { 
			lower[i] = partitionShape[i]*id[i];
		}
		return new IntegerIndexSpaceID(lower);
	}
	
	/**
	 * Maps a partition ID to the no-offset upper corner of its space bounds
	 */
	private IndexSpaceID mapToSpaceUpper(IndexSpaceID partitionID) {
		int[] lower = new int[dimensionality];
		int[] upper = new int[dimensionality];
		int[] id = new int[dimensionality];
		partitionID.getCoords(id);
		for (int i = 0; i < dimensionality; i++) {
			lower[i] = partitionShape[i]*id[i];
			upper[i] = lower[i] + partitionShape[i] - 1;
		}
		return new IntegerIndexSpaceID(upper);
	}

	
	/**
	 * Find the lower boundary index of the given partition along the
	 * given axis, or, if upper is set, the first index beyond the
	 * end of the partition.
	 *
	 * @param partitionID
	 * @param axis        the dimension of the return value
	 * @param upper       if true, then return the index beyond the partition's end
	 */
	public final int getPartitionBoundary(IndexSpaceID partitionID, int axis, boolean upper) {
		int[] coords = partitionID.refCoords();
		// Absolute coordinate, including spaceLowerBounds. The upper value is exclusive: lower 2,
		// shape 4, partition 1 gives 6 and 10.
		int lowerBoundary = spaceLowerBounds[axis] + coords[axis]*partitionShape[axis];
		if (upper)
			return lowerBoundary + partitionShape[axis];
		else
			return lowerBoundary;
	}
	
	/**
	 * Lower or upper boundary along the axis of the partition containing id
	 */
	public final int getContainingPartitionBoundary(IndexSpaceID id, int axis, boolean upper) {
		int[] coords = id.refCoords();
		// Result is relative to spaceLowerBounds, which is subtracted and not added back. Unlike
		// getPartitionBoundary, upper is inclusive: lower 2, shape 4, coord 9 gives 4 and 7.
		if (upper)
			return ((coords[axis]-spaceLowerBounds[axis])/partitionShape[axis]) * partitionShape[axis]
					+  partitionShape[axis]-1;
		else
			return ((coords[axis]-spaceLowerBounds[axis])/partitionShape[axis]) * partitionShape[axis];
	}

	/**
	 * containing partition bounds
	 */
	public final ISBounds getContainingPartitionBounds(IndexSpaceID id) {
		// A fresh ISBounds built from id serves only as the output holder.
		return getContainingPartitionBounds(id, new ISBounds(id));
	}
	
	public int getPartitionIndex(IndexSpaceID dataPoint) {
		IndexSpaceID blockLoc = map(dataPoint);
		return (int) partitionOffset(blockLoc);
	}
	/**
	 * Caller provides destination bounds to hold the result.
	 */
	public final ISBounds getContainingPartitionBounds(IndexSpaceID id, ISBounds bounds) {
		// Overwrites the arrays of bounds and returns it. The corners are relative, the same as
		// getContainingPartitionBoundary.
		final int d = dimensionality;
		int[] coords = id.refCoords();
		int[] lower  = bounds.getLowerArray();
		int[] upper  = bounds.getUpperArray();
		for (int i = 0; i < d; i++) {
			lower[i] = ((coords[i]-spaceLowerBounds[i])/partitionShape[i]) * partitionShape[i];
			upper[i] = lower[i] + partitionShape[i] - 1;
		}
		return bounds;
	}
	
	
	public ISBoundsIterator getPartitionIterator() {
		// Covers the whole space, stepping by partitionShape from spaceLowerBounds.
		return new ISBoundsIterator(makeSpaceBounds(),
                                    new IntegerIndexSpaceID(spaceLowerBounds),
                                    partitionShape);
		
	}
	
	@Override
    public ISBoundsIterator getPartitionIterator(ISBounds subSpace) {
		return new ISBoundsIterator(subSpace,
                                    new IntegerIndexSpaceID(spaceLowerBounds),
                                    partitionShape);

	}
	
	public ISBoundsIterator getPartitionIterator(ISBounds subSpace, ISBoundsIterator iter) {
		// Resets the given iterator instead of allocating a new one.
		iter.set(subSpace, spaceLowerBounds, partitionShape);
		return iter;
	}
	
	@Override
    public ISBounds getIndexedBounds(ISBounds bounds, IndexSpaceID partitioningIndex) {
		// Overwrites bounds with the absolute, inclusive extent of the partition at
		// partitioningIndex.
		final int d = dimensionality;
		int[] coords = partitioningIndex.refCoords();
		int[] lower  = bounds.getLowerArray();
		int[] upper  = bounds.getUpperArray();
		for (int i = 0; i < d; i++) {
			lower[i] = spaceLowerBounds[i] + coords[i]*partitionShape[i];
			upper[i] = lower[i] + partitionShape[i] - 1;
		}
		return bounds;
	}
	
	public ISBounds getOffsetBounds(ISBounds bounds, long offset) {
		final int d = dimensionality;
		// Turns the offset back into partition coordinates through tempCoords, then into absolute
		// inclusive bounds.
		ordering.computeCoords(offset, tempCoords, axisWeights);
		int[] lower  = bounds.getLowerArray();
		int[] upper  = bounds.getUpperArray();
		for (int i = 0; i < d; i++) {
			lower[i] = spaceLowerBounds[i] + tempCoords[i]*partitionShape[i];
			upper[i] = lower[i] + partitionShape[i] - 1;
		}
		return bounds;
	}
	
	public IndexSpaceID getOffsetID(long offset) {
		return getOffsetID(new IntegerIndexSpaceID(new int[dimensionality]), offset);
	}

	
	public IndexSpaceID getOffsetID(IndexSpaceID id, long offset) {
		// Writes the coordinates into id's own array and returns the same object.
		ordering.computeCoords(offset, id.refCoords(), axisWeights);
		return id;
	}
	
	public final long partitionOffset(IndexSpaceID partitionId) {
		return AxisOrdering.computeOffset(partitionId.refCoords(), axisWeights);
	}

	@Override
	public String toString() {
		return toString("");
	}
	
	@Override
	public String toString(String indent) {
		final String indent2 = indent + Globals.toStringIndent;
		final int d = dimensionality;
		StringBuffer result = new StringBuffer(indent + "{ RegularISPartitioning:\n");
		result.append(super.toString(indent2) + "\n");
		result.append(indent2 + "geometric partition dimensions=<");
		// The last element is written without a separator, so dimensionality must be at least 1.
		for (int i = 0; i < d-1; i++)
			result.append(partitionShape[i] + ", ");
		result.append(partitionShape[d-1] + ">\n");
		result.append(indent + "}");
		return new String(result);
	}
	
	public static void main(String[] argv) {
		testMapping();
	}
	
	private static void testMapping() {
		// An 8 by 8 by 8 space in 2 parts per axis gives a partition shape of 4, 4, 4.
		ISBounds pBounds = new ISBounds(new int[] {2, 2, 2});
		ISBounds sBounds = new ISBounds(new int[] {8, 8, 8});
		RegularISPartitioning rp = new RegularISPartitioning(pBounds, sBounds);
		
		int b = 0;
		IndexSpaceID[] partitionPos =
			new IndexSpaceID[] {new IntegerIndexSpaceID(b, b, b),
                                new IntegerIndexSpaceID(b, b, b + 1),
                                new IntegerIndexSpaceID(b, b + 1, b),
                                new IntegerIndexSpaceID(b + 1, b, b),
                                new IntegerIndexSpaceID(b + 1, b + 1, b + 1)};
		
		System.out.println("Testing that partitionOffset returns 'block' #");
		
		int[] p = rp.partitionShape;
		System.out.printf("Partition shape: %d %d %d\n", p[0], p[1], p[2]);
		for (int i = 0; i < partitionPos.length; i++) {
			System.out.println(i + ": " + rp.partitionOffset(partitionPos[i]));
		}
	}

	@SuppressWarnings("unused")
	private static void testConstruction() {

		int spaceSizeMean = 20;
		int partitioningSizeMean = 5;
		int maxSizeOffset = 3; // variability of sizes around the mean
		int maxSizeDifference = 2; // how different non-mean dimensions should be

		int[] sSize = new int[3];
		int[] pSize = new int[3];

		for (int s = spaceSizeMean - maxSizeOffset; s < spaceSizeMean + maxSizeOffset; s++) {
			sSize[0] = s;
			for (int d = -maxSizeDifference; d < maxSizeDifference; d++) {
				sSize[1] = s - d;
				sSize[2] = s + d;
			}
			ISBounds spaceBounds = new ISBounds(sSize);

			pSize[0] = 3;
			for (int pSoff = -1; pSoff < 1; pSoff++) {
				pSize[1] = pSize[0] + pSoff;
				pSize[2] = pSize[0] - pSoff;

				ISBounds pBounds = new ISBounds(pSize);

				RegularISPartitioning p = new RegularISPartitioning(pBounds, spaceBounds);

				System.err.printf("-------------> %d %d %d X %d %d %d\n",
								  sSize[0], sSize[1], sSize[2],
								  pSize[0], pSize[1], pSize[2]);
				System.err.println("Partitioning bounds: " + p);

				long vol = p.volume();
				System.err.println("volume: " + vol);

				// TEST: make sure this object can be constructed
				// two ways and arrive at the same partitioning settings:
				int[] shape = p.getPartitionShape();
				IndexSpaceID shapeISID = new IntegerIndexSpaceID(shape);
				RegularISPartitioning ps = new RegularISPartitioning(shapeISID, spaceBounds);
				{ // verification
					System.err.println("Partition shape: " + ps);
					vol = ps.volume();
					System.err.println("volume: " + vol);

					if (!p.partitioningBounds.equals(ps.partitioningBounds)) {
						System.err.println("--- inconsistent partitioning shape");
					}
				}
			}
		}
	}
	
}
