/*
 * Keeps fixed-size blocks of an Indexable source in memory and answers single-datum and sub-region
 * reads from them, refilling a block from the source on a miss. Each block is known by an integer
 * tag built from its per-axis block indices, and findBlock looks tags up in an access-ordered
 * LinkedHashMap, so every hit refreshes that block's recency. The map holds numBlocks blocks and
 * evicts its eldest entry on each new insertion, keeping the evicted block as the one refilled on
 * the next miss. A lastBlock shortcut skips the map when consecutive reads land in the same block.
 * The scratch arrays are fields shared by the lookups, so calls on one instance must not overlap.
 */
package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.RecordDescriptor;

import java.util.LinkedHashMap;
import java.util.Map;

public class LRUCache extends BlockCache {
    private static final long serialVersionUID = 0L;
    /**
     * Per-axis multipliers that fold block indices into one tag, taken from an AxisOrdering over
     * partitioningDimensions.
     */
    long[] tagAxisWeights;
    int[] queryBoundsDimensions;       // dimensions of the current query ISBounds
    int[] sQBLowerInts, sQBUpperInts;  // for defining source query ISBounds
    int[] datumCoords1, datumCoords2;  // for defining subblocks in blocks
                                       // and all-getter
    ISBounds sourceQueryBounds, subblockQueryBounds;
    ISBoundsIterator partitionIter;
    ISBounds subDstBounds;
    int[] distance;

    LRULinkedHashMap hash;
    LRUKey theKey;
    RegularISPartitioning partitioning;
    LRUCacheDataBlock lastBlock;

    LRUCache(Indexable source, ISBounds iterationBounds,
	     IndexSpaceID blockDimensions, AxisOrdering cacheBlockOrdering,
	     int numBlocks)
    {
	super(source, iterationBounds, blockDimensions, numBlocks);
	int d = dimensionality;
	RecordDescriptor rd = source.getRecordDescriptor();
	LRUCacheDataBlock[] theBlocks = new LRUCacheDataBlock[numBlocks + 1];
	for (int i = 0; i < numBlocks + 1; i++)
	    theBlocks[i] =
		new LRUCacheDataBlock(new ISBounds(blockDimensions), rd,
				      cacheBlockOrdering, -1);
	hash = new LRULinkedHashMap(theBlocks);

	// One block more than numBlocks is allocated: the hash holds
	// numBlocks blocks, and the spare one starts out as the oldest
	// block, the one refilled on the next miss.

	// Set up the IndexSpacePartitioning.
	partitioning =
	    new RegularISPartitioning(new IntegerIndexSpaceID(blockDimensions),
				      iterationSpaceBounds);

	theKey = new LRUKey(-1); // ready for some possible assignment later

	// Only a starting instance: the region lookup passes it back to getPartitionIterator for reuse
	// and stores whatever that returns.
	partitionIter =
	    new ISBoundsIterator(source.copyBounds(), source.copyBounds());

	// allocate space for iterating over an ISBounds
	subDstBounds = new ISBounds(d);
	distance = new int[d];

	// allocate the space needed for doing lookups
	AxisOrdering partitioningOrdering = new AxisOrdering(d);
	queryBoundsDimensions = new int[d];       // dimensions of the current query ISBounds
	datumCoords1 = new int[d];                // for defining cachedBlocks
	datumCoords2 = new int[d];                // ditto
	tagAxisWeights =
	    partitioningOrdering.makeAxisWeights(partitioningDimensions);

	sQBLowerInts = new int[d];
	sQBUpperInts = new int[d];
	// These bounds wrap the two scratch arrays, yet each miss still calls assign with them before
	// reading from the source.
	sourceQueryBounds = new ISBounds(sQBLowerInts, sQBUpperInts);
	subblockQueryBounds = new ISBounds(datumCoords1, datumCoords1);
    }

    /**
     * Maps a point to its block and in-block offset, serves it from lastBlock or the map, and on a
     * miss loads the whole block from the source into the oldest block first.
     */
    void lookup(Datum theDatum, IndexSpaceID id)
    {
	int i;
	int tag = 0;
	int[] coords = id.refCoords();
	LRUCacheDataBlock theBlock = null;

	// With block size {4,4} and coords {9,2}, the block indices are {2,0}, the block origin is
	// {8,0} and the in-block offset is {1,2}.
	for (i = 0; i < dimensionality; i++) {
	    int coordBlockIndex = coords[i] / cacheBlockDimensions[i];
	    sQBLowerInts[i] = coordBlockIndex * cacheBlockDimensions[i];
	    datumCoords1[i] = coords[i] - sQBLowerInts[i];
	    // The long product is narrowed back to int by the compound assignment.
	    tag += coordBlockIndex * tagAxisWeights[i];
	}
	if (lastBlock != null && lastBlock.getTag() == tag)
	    theBlock = lastBlock;
	else
	    theBlock = findBlock(tag);

	if (theBlock != null)
	    theBlock.datum(theDatum, datumCoords1);
	else {
	    theBlock = (LRUCacheDataBlock)hash.getOldest();
	    for (i = 0; i < dimensionality; i++) {
		sQBUpperInts[i] =
		    sQBLowerInts[i] + cacheBlockDimensions[i] - 1;
		// The last block along an axis may be partial: with an origin of 8, a size of 4 and a
		// space ending at 9, the source read stops at 9, not 11.
		sQBUpperInts[i] = (sQBUpperInts[i] > upperIterationSpaceCoords[i])? upperIterationSpaceCoords[i] : sQBUpperInts[i];
	    }
	    sourceQueryBounds.assign(sQBLowerInts, sQBUpperInts);
	    theSource.subblock(theBlock, cacheBlockBounds, sourceQueryBounds);
	    theBlock.setTag(tag);
	    theBlock.datum(theDatum, datumCoords1);
	    // Putting the refilled block back makes the map drop its eldest entry, which becomes the
	    // next block to refill.
	    hash.put(theBlock, theBlock);
	}
	lastBlock = theBlock;
    }


    /**
     * Copies a query region into queryBlock at dstBounds, either from one cached block or, when
     * the region crosses block edges, piece by piece.
     */
    void lookup(BasicBlock queryBlock, ISBounds dstBounds,
		ISBounds userQueryBounds)
    {
	int d = dimensionality;
	int lowerTag = 0, upperTag = 0;
	int[] lowerCoords, upperCoords;
	lowerCoords = userQueryBounds.getLowerArray();
	upperCoords = userQueryBounds.getUpperArray();
	LRUCacheDataBlock theBlock = null;

	userQueryBounds.getDimensions(queryBoundsDimensions);
	int i;
	for (i = 0; i < d; i++) {
	    int lowerCoordBlockIndex = lowerCoords[i] / cacheBlockDimensions[i];
	    int upperCoordBlockIndex = upperCoords[i] / cacheBlockDimensions[i];
	    sQBLowerInts[i] = lowerCoordBlockIndex * cacheBlockDimensions[i];
	    datumCoords1[i] = lowerCoords[i] - sQBLowerInts[i];
	    // Upper in-block corner: the lower offset plus the query extent minus one.
	    datumCoords2[i] = datumCoords1[i] + queryBoundsDimensions[i] - 1;
	    lowerTag += lowerCoordBlockIndex * tagAxisWeights[i];
	    upperTag += upperCoordBlockIndex * tagAxisWeights[i];
	}

	// Equal tags for both corners are taken to mean the whole region lies in one block.
	if (lowerTag == upperTag) {
	    if (lastBlock != null && lastBlock.getTag() == lowerTag)
		theBlock = lastBlock;
	    else
		theBlock = findBlock(lowerTag);

	    subblockQueryBounds.assign(datumCoords1, datumCoords2);
	    if (theBlock != null)
		theBlock.subblock(queryBlock, dstBounds, subblockQueryBounds);
	    else {
		theBlock = (LRUCacheDataBlock)hash.getOldest();
		for (i = 0; i < d; i++) {
		    sQBUpperInts[i] =
			sQBLowerInts[i] + cacheBlockDimensions[i] - 1;
		    sQBUpperInts[i] = (sQBUpperInts[i] > upperIterationSpaceCoords[i])? upperIterationSpaceCoords[i] : sQBUpperInts[i];
		}
		sourceQueryBounds.assign(sQBLowerInts, sQBUpperInts);
		theSource.subblock(theBlock, cacheBlockBounds,
				   sourceQueryBounds);
		theBlock.setTag(lowerTag);
		theBlock.subblock(queryBlock, dstBounds,
				  subblockQueryBounds);
		hash.put(theBlock, theBlock);
	    }
	}
	else { // partition dstBounds to handle boundary effects
	    partitionIter =
		partitioning.getPartitionIterator(userQueryBounds,
						  partitionIter);
	    int[] usbLower = userQueryBounds.getLowerArray();
	    int[] dstLower = dstBounds.getLowerArray();
	    // Offset from the query's lower corner to the destination's, used to shift each piece into
	    // place.
	    for (i = 0; i < d; i++)
		distance[i] = dstLower[i] - usbLower[i];
	    partitionIter.init();
	    while (partitionIter.valid()) {
		subDstBounds.setAndMove(partitionIter,
					distance);
		// Each piece is passed in as the query bounds, so it is resolved through the single-block
		// branch.
		lookup(queryBlock, subDstBounds, partitionIter);
		partitionIter.next();
	    }
	}
	// In the partitioned case theBlock is still null here, so the next lookup goes through
	// findBlock.
	lastBlock = theBlock;
    }


    /**
     * Like the point lookup, but block indices are measured from the iteration space's lower
     * corner and the coordinates and tag are kept in the caller's context instead of the shared
     * fields.
     */
    void lookup(Datum theDatum, IndexSpaceID id, CacheContext context)
    {
	int i;
	int d = dimensionality;
	int[] coords = id.refCoords();
	LRUCacheDataBlock theBlock = null;

	boolean coherent = true;
	for (i = 0; i < d; i++) {
	    int coordBlockIndex =
		(coords[i] - lowerIterationSpaceCoords[i])
		/ cacheBlockDimensions[i];
	    context.datumCoords1[i] =
		coords[i]
		- (lowerIterationSpaceCoords[i]
		   + coordBlockIndex * cacheBlockDimensions[i]);
	    // A read in the same block as the context's previous one keeps its stored tag, so the tag
	    // is only recomputed when the block changes.
	    if (coordBlockIndex != context.coordBlockIndex[i])
		coherent = false;
	    context.coordBlockIndex[i] = coordBlockIndex;
	}

	if (!coherent) {
	    context.arrayIndex = 0;
	    context.tag = 0;
	    for (i = 0; i < d; i++)
		context.tag += context.coordBlockIndex[i] * tagAxisWeights[i];
	}

	if (lastBlock != null && lastBlock.getTag() == context.tag)
	    theBlock = lastBlock;
	else
	    theBlock = findBlock(context.tag);

	if (theBlock != null)
	    theBlock.datum(theDatum, context.datumCoords1);
	else {
	    theBlock = (LRUCacheDataBlock)hash.getOldest();

	    for (i = 0; i < d; i++) {
		context.sQBLowerInts[i] =
		    lowerIterationSpaceCoords[i]
		    + context.coordBlockIndex[i] * cacheBlockDimensions[i];
		context.sQBUpperInts[i] = context.sQBLowerInts[i]
		    + cacheBlockDimensions[i] - 1;
	    }

	    context.sourceQueryBounds.assign(context.sQBLowerInts,
					     context.sQBUpperInts);
	    // Clipping against the iteration space plays the role of the upper-corner clamp in the
	    // other lookups.
	    context.sourceQueryBounds.intersectWith(iterationSpaceBounds);
	    theSource.subblock(theBlock, cacheBlockBounds,
			       context.sourceQueryBounds);
	    theBlock.setTag(context.tag);
	    theBlock.datum(theDatum, context.datumCoords1);
	    hash.put(theBlock, theBlock);
	}
	lastBlock = theBlock;
    }


    /**
     * Reuses one key object per lookup: LRUKey hashes to the tag and equals any block whose tag
     * matches, so the map finds the cached block without allocating a new key.
     */
    private LRUCacheDataBlock findBlock(int tag)
    {
	theKey.setKeyValue(tag);
	return (LRUCacheDataBlock)hash.get(theKey);
    }


    private class LRULinkedHashMap extends LinkedHashMap {
	private static final long serialVersionUID = 0L;
	LRUCacheDataBlock oldest;
	boolean removeEldest = false;
	public LRULinkedHashMap(LRUCacheDataBlock[] blocks)
	{
	    // Access order is true, so get moves a hit to the newest end and the eldest entry is the
	    // least recently used block.
	    super(blocks.length - 1, .1f, true);
	    int blocksInCache = blocks.length - 1;
	    int i;
	    removeEldest = false;
	    for (i = 0; i < blocksInCache; i++)
		put(blocks[i], blocks[i]);
	    // Eviction is switched off while the first numBlocks blocks are inserted, so the map fills
	    // to numBlocks before any block is dropped.
	    removeEldest = true;
	    oldest = blocks[i];
	}
	/**
	 * Once eviction is on, every new insertion drops the eldest entry, holding the map at
	 * numBlocks entries; the dropped block is recorded as the next one to refill.
	 */
	protected boolean removeEldestEntry(Map.Entry eldest)
	{
	    if (removeEldest) {
		oldest = (LRUCacheDataBlock)((LRUCacheDataBlock)eldest.getValue());
		return true;
	    }
	    return false;
	}
	LRUCacheDataBlock getOldest()
	{
	    return oldest;
	}
    }


    private class LRUKey {
	private int k;
	LRUKey(int k)
	{
	    this.k = k;
	}
	public void setKeyValue(int k)
	{
	    this.k = k;
	}
	public int hashCode()
	{
	    return k;
	}
	public boolean equals(Object o)
	{
	    // Compares against the other object's hashCode, which for a cached block is its tag, so a
	    // key matches the block holding that tag.
	    return k == o.hashCode();
	}
    }


    private class LRUCacheDataBlock extends CacheDataBlock {
	LRUCacheDataBlock(ISBounds isb, RecordDescriptor recordDesc,
						AxisOrdering cacheBlockOrdering, int tag)
	{
	    super(isb, recordDesc, cacheBlockOrdering);
	    super.setTag(tag);
	}
	/**
	 * Matches LRUKey's hashCode for the same tag, so both land in the same map bucket.
	 */
	public int hashCode()
	{
	    return (int)tag;
	}
    }


    public static void main(String[] argv)
    {
	
    }
}
