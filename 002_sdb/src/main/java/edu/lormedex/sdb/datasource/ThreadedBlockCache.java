/*
 * Serves single-datum and block lookups from a source through two cache blocks, while a background
 * thread reads the next block ahead. Each lookup turns coordinates into a block tag plus offsets
 * inside that block, and tag t always lives in slot t%2, so a block and its successor sit in
 * different slots. When the needed block is absent, lookup either joins the IO thread already
 * reading it or calls load itself. After that, handleActivePrefetch starts a thread for the next
 * tag whenever the tag changes. The main thread and the single IO thread share the two blocks,
 * ioThread and the scratch bounds, and load is synchronized on the cache so only one load runs at
 * a time.
 */
package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.InternalFaultError;
import edu.lormedex.sdb.common.SDBError;

class ThreadedBlockCache extends BlockCache {
    /**
     * Two cache slots; the block with tag t is kept in theBlocks[t%2], and each block's tag
     * records which block it currently holds.
     */
    CacheDataBlock[] theBlocks;
    int[] queryBoundsDimensions;
    int[] sQBLowerInts;
    int[] sQBUpperInts;
    ISBounds sourceQueryBounds;
    ISBounds queryBlockDstBounds;
    /**
     * Scratch arrays reused by every lookup: datumCoords1 holds offsets inside the lower block,
     * and datumCoords2 holds the query's upper corner in that block's coordinates.
     */
    int[] datumCoords1;
    int[] datumCoords2;
    ISBounds subblockQueryBounds;
    int[] partitioningCoords;
    /**
     * Most recently started prefetch thread, or null before the first one; a new one is started
     * only after waitOnIOThread, so at most one runs.
     */
    protected CacheIOThread ioThread = null;
    /**
     * Tag of the block last looked up; it starts at -1 so that the first lookup starts a prefetch
     * when there is more than one block.
     */
    protected int lastTag = -1;
    protected int numTags;
/**
 * Constructor for ThreadedBlockCache
 */
ThreadedBlockCache(Indexable source, ISBounds iterationSpace, IndexSpaceID blockDimensions,
	AxisOrdering cacheBlockOrdering) {
	
	super(source, iterationSpace, blockDimensions, 2, cacheBlockOrdering);
	
	int d = iterationSpace.dim();
	partitioningCoords = new int[d];
	queryBoundsDimensions = new int[d];
	datumCoords1 = new int[d];
	datumCoords2 = new int[d];

	// Number of blocks covering the iteration space; prefetch tags wrap modulo this value.
	numTags = (int)spacePartitioning.volume();

	sQBLowerInts = new int[d];
	sQBUpperInts = new int[d];
	sourceQueryBounds = new ISBounds(sQBLowerInts, sQBUpperInts);
	subblockQueryBounds = new ISBounds(datumCoords1, datumCoords1);
	
	queryBlockDstBounds = new ISBounds(dimensionality);
	
	theBlocks = new CacheDataBlock[2];
	theBlocks[0] = new CacheDataBlock(cacheBlockBounds, source.getRecordDescriptor(), cacheBlockOrdering);
	theBlocks[1] = new CacheDataBlock(cacheBlockBounds, source.getRecordDescriptor(), cacheBlockOrdering);
}

//**************************************************************************
/**
 * Looks up a single datum, loading its cache block if needed.
 * @param theDatum receives the value
 * @param id coordinates of the datum
 */
@Override
void lookup(Datum theDatum, IndexSpaceID id) {

	int d = dimensionality;
	int tag = 0;
	int[] coords = id.refCoords();
	for(int i=0; i<d; i++) {
		// With a lower iteration bound of 0 and blocks 10 wide, coordinate 23 falls in block 2 at
		// offset 3; the per-axis block indexes are combined into one tag through tagAxisWeights.
		int coordBlockIndex = (coords[i] - lowerIterationSpaceCoords[i])/cacheBlockDimensions[i];
		datumCoords1[i] = coords[i] - lowerIterationSpaceCoords[i] - coordBlockIndex*cacheBlockDimensions[i];
		tag += coordBlockIndex*tagAxisWeights[i];
	}
	
	// Consecutive tags map to different slots, so the prefetch of tag+1 never overwrites the block
	// being read; a prefetch of another tag into this slot is waited for.
	if(ioThread != null && ioThread.tag != tag && ioThread.tag%2 == tag%2) waitOnIOThread();
	CacheDataBlock theBlock = theBlocks[tag%2];
	if(theBlock.getTag() == tag) {
		theBlock.datum(theDatum, datumCoords1);
	} else {
		// The block is missing: if the IO thread is still reading exactly this tag, it is joined
		// rather than reading the block twice; otherwise the block is loaded synchronously into
		// its slot.
		if(ioThread != null && ioThread.tag == tag && !ioThread.isDone) {
			try {
				ioThread.join();
			} catch(InterruptedException ie) {
				// On interruption the whole lookup is retried from the start.
				new SDBError(1,
					"**** Main thread was interrupted");
				lookup(theDatum, id);
				return;
			}	
		} else {
			load(tag);
		}
		theBlock.datum(theDatum, datumCoords1);
	}
	handleActivePrefetch(tag);
}

//***********************************************************************
/**
 * Looks up a block of data, reading from the cache blocks when possible.
 * @param queryBlock receives the data
 * @param dstBounds bounds within queryBlock to fill
 * @param userQueryBounds bounds of the query in the source
 */
@Override
void lookup(BasicBlock queryBlock, ISBounds dstBounds, ISBounds userQueryBounds) {

	int d = dimensionality;
	int lowerTag = 0;
	int upperTag = 0;
	int[] lowerCoords = userQueryBounds.getLowerArray();
	int[] upperCoords = userQueryBounds.getUpperArray();
	int splitAxis = -1;
	int splitAxisUpperBlockIndex = -1;

	userQueryBounds.getDimensions(queryBoundsDimensions);
	
	for(int i=0; i<d; i++) {
		// Each axis's lower and upper corners are mapped to block indexes; splitAxis records the
		// last axis whose corners fall in adjacent blocks.
		int lowerCoordBlockIndex = (lowerCoords[i] - lowerIterationSpaceCoords[i])/cacheBlockDimensions[i];
		int upperCoordBlockIndex = (upperCoords[i] - lowerIterationSpaceCoords[i])/cacheBlockDimensions[i];
		if((upperCoordBlockIndex - lowerCoordBlockIndex) == 1) {
			splitAxis = i;
			splitAxisUpperBlockIndex = upperCoordBlockIndex;
		}
		datumCoords1[i] = lowerCoords[i]-lowerIterationSpaceCoords[i]-lowerCoordBlockIndex*cacheBlockDimensions[i];
		// Upper corner in the lower block's coordinates, so it can run past the block's end when
		// the query spans two blocks.
		datumCoords2[i] = datumCoords1[i] +
			queryBoundsDimensions[i] - 1;
		lowerTag += lowerCoordBlockIndex * tagAxisWeights[i];
		upperTag += upperCoordBlockIndex * tagAxisWeights[i];
	}
	
	if(ioThread != null && ioThread.tag != lowerTag && ioThread.tag%2 == lowerTag%2) waitOnIOThread();
	CacheDataBlock theBlock = theBlocks[lowerTag%2];
	if(lowerTag == upperTag) {
		subblockQueryBounds.assign(datumCoords1, datumCoords2);
		if(theBlock.getTag() == lowerTag) {
			theBlock.subblock(queryBlock, dstBounds, subblockQueryBounds);
		} else {
			if(ioThread != null && ioThread.tag == lowerTag && !ioThread.isDone) {
				try {
					ioThread.join();
				} catch(InterruptedException ie) {
					new SDBError(1,
						"**** Main thread was interrupted");
					lookup(queryBlock, dstBounds, userQueryBounds);
					return;
				}	

			} else {
				load(lowerTag);
			}
			theBlock.subblock(queryBlock, dstBounds, subblockQueryBounds);
		}
	} else if((upperTag - lowerTag) == 1) {
		// Tags one apart with a split axis mean two neighboring blocks; lowerTSCUtil and
		// upperTSCUtil set queryBlockDstBounds and subblockQueryBounds for the lower and upper
		// parts in turn, and each part is copied with psubblock.
		if(splitAxis != -1) {
			System.out.println("Neighboring blocks:  sharedDimension="+splitAxis);
			// The query is given in block coordinates of the lower block.
			ISBounds localQueryBounds = new ISBounds(datumCoords1, datumCoords2);
			SliceCacheISBounds.lowerTSCUtil(localQueryBounds, dstBounds, queryBlockDstBounds,
				subblockQueryBounds, splitAxis, cacheBlockDimensions[splitAxis] - 1, cacheBlockDimensions[splitAxis]);
			theBlock = theBlocks[lowerTag%2];
			if(theBlock.getTag() != lowerTag) load(lowerTag);
			System.out.println("qbdb="+queryBlockDstBounds+" sbqb="+subblockQueryBounds);
			theBlock.psubblock(queryBlock, queryBlockDstBounds, subblockQueryBounds);
			SliceCacheISBounds.upperTSCUtil(localQueryBounds, dstBounds, queryBlockDstBounds,
				subblockQueryBounds, splitAxis, cacheBlockDimensions[splitAxis] - 1, cacheBlockDimensions[splitAxis]);
			theBlock = theBlocks[upperTag%2];
			// The IO thread may be filling the upper block's slot, so it is finished before that
			// slot's tag is checked.
			waitOnIOThread();
			if(theBlock.getTag() != upperTag) load(upperTag);
			theBlock.psubblock(queryBlock, queryBlockDstBounds, subblockQueryBounds);
		} else {
			System.out.println("Consecutive tags, but not neighbors.");
			waitOnIOThread();
			theSource.subblock(queryBlock, dstBounds, userQueryBounds);	// read straight from the source
		}			
	} else {
		// Queries spanning blocks that are not neighbors bypass the cache, and the IO thread is
		// finished before the source is read.
		waitOnIOThread();
		theSource.subblock(queryBlock, dstBounds, userQueryBounds);	// read straight from the source
	}
	// Prefetch is driven by the lower tag only.
	handleActivePrefetch(lowerTag);
}


//**************************************************************************
void waitOnIOThread() {
	
	// Returns at once when there is no thread or it has ended; an interrupted join is reported
	// through InternalFaultError and not retried.
	if(ioThread != null && ioThread.isAlive()) {
		try {
			ioThread.join();
		} catch(InterruptedException ie) {
			new InternalFaultError(1,
				"join() was interrupted in waitOnIOThread()");
		}
	}
}

//***************************************************************************
	private void handleActivePrefetch(int tag) {
	// do active prefetch
		if(tag != lastTag && numTags > 1) {
			lastTag = tag;
			waitOnIOThread();	// one IO thread at a time
			ioThread = new CacheIOThread(this, (tag+1)%numTags);
			ioThread.start();
		}
	}
//***************************************************************************
/**
 * Loads the cache block for the given tag from the source.
 * @param tag tag of the block to load
 */
protected synchronized void load(int tag) {
	
	CacheDataBlock theBlock = theBlocks[tag%2];
	int d = dimensionality;
	// tagToBounds gives the block's bounds in source coordinates; intersecting them with the
	// iteration space trims a last block that is smaller than a full one.
	tagToBounds(tag, sourceQueryBounds);
	sourceQueryBounds.intersectWith(iterationSpaceBounds);
	// The trimmed region is copied into the block from its origin, and the tag is set only
	// afterwards, so a matching tag means the slot already holds that block's data.
	theSource.subBasicBlock(theBlock, sourceQueryBounds.copyToOrigin(), sourceQueryBounds);
	theBlock.setTag(tag);
}

//***************************************************************************
/**
 * CacheIOThread class
 */
protected class CacheIOThread extends Thread {

	protected ThreadedBlockCache c;
	protected int tag;
	protected boolean isDone = false;


	CacheIOThread(ThreadedBlockCache c, int tag) {
		super("ThreadedBlockCache IO Thread");
		this.c = c;
		this.tag = tag;
	}

	@Override
	public void run() {
		c.load(tag);
		// Set once load returns; lookups check it together with tag to decide whether to join this
		// thread.
		isDone = true;
	}
}

}
