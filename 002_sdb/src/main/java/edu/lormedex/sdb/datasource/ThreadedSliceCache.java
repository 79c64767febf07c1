/*
 * Caches a source in blocks that divide the iteration space only along one slice axis, each block
 * spanning the full extent of every other axis, while a background thread reads the next block
 * ahead. Block n starts n*blockSliceDimension slices past the lower bound and is stored in slot
 * n%2, so a block and its successor occupy different slots. Both lookup methods turn coordinates
 * into a block number and offsets inside it, make sure that block is loaded or joined, and then
 * start a prefetch of the next block when the block number changes. Queries crossing two adjacent
 * blocks are split into two cache reads, and wider ones go straight to the source. Loads from the
 * main thread and the IO thread are serialized by the synchronized load method.
 */
package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.InternalFaultError;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.common.SDBError;

/**
 * ThreadedSliceCache class
 * 
 */
public class ThreadedSliceCache extends BlockCache {

	/**
	 * Two slots; blockArray[n%2] holds block n when its tag equals n.
	 */
	protected CacheDataBlock[] blockArray;
	protected int sliceAxis;
	/**
	 * Width of a block along the slice axis, taken from blockDimensions.
	 */
	protected int blockSliceDimension;
	protected ISBounds sourceQueryBounds;
	/**
	 * Corners used by load: every axis except the slice axis keeps the full iteration-space bounds
	 * copied in the constructor, and load overwrites only the slice-axis entries.
	 */
	protected int[] sQBLowerInts;
	protected int[] sQBUpperInts;
	protected int[] datumCoords;
	protected int[] upperQueryCoords;
	protected int numBlocks;
	/**
	 * Block number of the last lookup that stayed in one block; it starts at -1 so the first such
	 * lookup starts a prefetch.
	 */
	protected int lastBlockNumber;
	/**
	 * Current prefetch thread, or null before the first lookup.
	 */
	protected SliceCacheIOThread sliceCacheIOThread = null;
	protected ISBounds subblockQueryBounds;
	protected ISBounds queryBlockDstBounds;


	//***********************************************************************	
	/**
	 * ThreadedSliceCache constructor
	 * 
	 * @param source Indexable (im)
	 * @param sliceAxis axis on which cache blocks are partitioned
	 * @param blockDimensions cacheBlockDimensions
	 * @param iteratorSpaceBounds ISBounds
	 * @param cacheBlockOrdering axis ordering of the cache blocks
	 */
	public ThreadedSliceCache(Indexable source, int sliceAxis, IndexSpaceID blockDimensions, 
			ISBounds iteratorSpaceBounds, AxisOrdering cacheBlockOrdering) {

		super(source, iteratorSpaceBounds, blockDimensions, 2);
		
		int d = dimensionality;
	
		this.sliceAxis = sliceAxis;

		RecordDescriptor rd = source.getRecordDescriptor();
		this.blockSliceDimension = blockDimensions.getCoord(this.sliceAxis);
		blockArray = new CacheDataBlock[2];
		blockArray[0] = new CacheDataBlock(cacheBlockBounds, rd, cacheBlockOrdering);
		blockArray[1] = new CacheDataBlock(cacheBlockBounds, rd, cacheBlockOrdering);
		// Rounded up: 120 slices in blocks of 30 give 4 blocks, 121 give 5. This is the modulus for
		// the prefetch wraparound.
		this.numBlocks = (iterationSpaceDimensions[sliceAxis] + blockSliceDimension - 1) / blockSliceDimension;
		this.lastBlockNumber = -1;

		sQBLowerInts = iterationSpaceBounds.copyLowerArray(new int[dimensionality]);

		sQBUpperInts = iterationSpaceBounds.copyUpperArray(new int[dimensionality]);

		sourceQueryBounds = new ISBounds(d);
		subblockQueryBounds = new ISBounds(d);
		queryBlockDstBounds = new ISBounds(d);
		datumCoords = new int[d];
		upperQueryCoords = new int[d];
	
	}

	//***********************************************************************
	/**
	 * lookup method
	 * 
	 * @see edu.lormedex.sdb.datasource.BlockCache#lookup(edu.lormedex.sdb.common.Datum, edu.lormedex.sdb.datasource.IndexSpaceID)
	 */
	@Override
	void lookup(Datum theDatum, IndexSpaceID id) {

		id.getCoords(datumCoords);

		int datumSliceAxisCoord = datumCoords[sliceAxis];
		// With a slice-axis lower bound of 5 and blocks 30 wide, coordinate 70 gives block
		// (70-5)/30 = 2 in slot 0 and local offset 70-(2*30+5) = 5; the other axes are only
		// shifted by their lower bounds.
		int blockNumber = 
			(datumSliceAxisCoord - lowerIterationSpaceCoords[sliceAxis])/blockSliceDimension;
		int arrayIndex = blockNumber%2;
		for(int i=0; i<dimensionality; i++) {
			if(i == sliceAxis) {
				datumCoords[i] = datumSliceAxisCoord - 
					(blockNumber*blockSliceDimension + lowerIterationSpaceCoords[sliceAxis]);
			} else {
				datumCoords[i] -= lowerIterationSpaceCoords[i];
			}
		}

		// A prefetch of a different block into the slot about to be read is waited for, so the
		// slot is not overwritten during the read.
		if(sliceCacheIOThread != null && sliceCacheIOThread.blockNumber != blockNumber
				&& sliceCacheIOThread.blockNumber%2 == arrayIndex) waitOnIOThread();
		CacheDataBlock theBlock = blockArray[arrayIndex];
		if(theBlock.getTag() == blockNumber) {
			theBlock.datum(theDatum, datumCoords);
		} else {
			// If the IO thread is still reading this very block, it is joined instead of reading
			// the block again; otherwise the block is loaded synchronously.
			if(sliceCacheIOThread != null 
					&& sliceCacheIOThread.blockNumber == blockNumber
					&& !sliceCacheIOThread.isDone) {
				
				try {
					sliceCacheIOThread.join();
				} catch(InterruptedException ie) {
					// On interruption the whole lookup is retried.
					new SDBError(1,
					"**** Main thread was interrupted");
					lookup(theDatum, id);
					return;
				}
			} else {
				load(blockNumber);
			}
			theBlock.datum(theDatum, datumCoords);
		}

		// A prefetch starts only when the block number changes, and the previous thread is
		// finished first, so at most one IO thread runs.
		if(blockNumber != lastBlockNumber) {
			lastBlockNumber = blockNumber;
			waitOnIOThread();	// one IO thread at a time
			sliceCacheIOThread =
				new SliceCacheIOThread(this, (blockNumber+1)%numBlocks);
			sliceCacheIOThread.start();
		}
	}

	//***********************************************************************
	/**
	 * lookup method
	 * 
	 * @see edu.lormedex.sdb.datasource.BlockCache#lookup(edu.lormedex.sdb.datasource.BasicBlock, edu.lormedex.sdb.datasource.ISBounds, edu.lormedex.sdb.datasource.ISBounds)
	 */
	@Override
	void lookup(BasicBlock queryBlock, ISBounds dstBounds, 
			ISBounds queryBounds) {

		// The corners are copied into the scratch arrays so that they can be shifted in place.
		queryBounds.copyLower().getCoords(datumCoords);
		queryBounds.copyUpper().getCoords(upperQueryCoords);
		int lowerSliceAxisCoord = datumCoords[sliceAxis];
		int upperSliceAxisCoord = upperQueryCoords[sliceAxis];

		int blockNumber = 
			(lowerSliceAxisCoord - lowerIterationSpaceCoords[sliceAxis])/blockSliceDimension;
		int upperBlockNumber =
			(upperQueryCoords[sliceAxis] - lowerIterationSpaceCoords[sliceAxis])/blockSliceDimension;
		int arrayIndex = blockNumber%2;
		int upperArrayIndex = upperBlockNumber % 2;
		// Differing block numbers mean the query crosses a block boundary. Only adjacent blocks are
		// split into two cache reads; anything else is read from the source.
		if(blockNumber != upperBlockNumber) {
			if((upperBlockNumber - blockNumber) == 1) {
				// For adjacent blocks the IO thread is finished before either slot is touched,
				// since it may be filling one of them.
				waitOnIOThread();
				// The query is given in block coordinates of the lower block.
				for(int i=0; i<dimensionality; i++) {
					// Each axis is shifted by its iteration-space lower bound, and the slice axis
					// also by the lower block's start, so the upper corner can lie past
					// blockSliceDimension-1 on that axis.
					int origin = lowerIterationSpaceCoords[i] + (i == sliceAxis ? blockNumber*blockSliceDimension : 0);
					datumCoords[i] -= origin;
					upperQueryCoords[i] -= origin;
				}
				ISBounds localQueryBounds = new ISBounds(datumCoords, upperQueryCoords);
				// lowerTSCUtil sets queryBlockDstBounds and subblockQueryBounds for the part
				// inside the lower block, which ends at slice blockSliceDimension-1; upperTSCUtil
				// then does the same for the part in the upper block.
				SliceCacheISBounds.lowerTSCUtil(localQueryBounds, dstBounds,
					queryBlockDstBounds, subblockQueryBounds, sliceAxis,
					blockSliceDimension -1,
					blockSliceDimension);
				CacheDataBlock theBlock = blockArray[arrayIndex];
				if(theBlock.getTag() != blockNumber) load(blockNumber);
				theBlock.psubblock(queryBlock, queryBlockDstBounds, subblockQueryBounds);
				SliceCacheISBounds.upperTSCUtil(localQueryBounds, dstBounds,
					queryBlockDstBounds, subblockQueryBounds, sliceAxis,
					blockSliceDimension -1,
					blockSliceDimension);
				theBlock = blockArray[upperArrayIndex];
				waitOnIOThread();
				if(theBlock.getTag() != upperBlockNumber) load(upperBlockNumber);
				theBlock.psubblock(queryBlock, queryBlockDstBounds, subblockQueryBounds);		
			} else {
				waitOnIOThread();
				theSource.subblock(queryBlock, dstBounds, queryBounds);
			}
			// Queries crossing a block boundary return here without changing lastBlockNumber or
			// starting a prefetch.
			return;
		}
		for(int i=0; i<dimensionality; i++) {
			if(i == sliceAxis) {
				datumCoords[i] = lowerSliceAxisCoord - 
					(blockNumber*blockSliceDimension + lowerIterationSpaceCoords[sliceAxis]);
				// The upper corner keeps the query's slice-axis extent, measured from the shifted
				// lower corner.
				upperQueryCoords[i] = datumCoords[i] + (upperSliceAxisCoord - lowerSliceAxisCoord);
			} else {
				datumCoords[i] -= lowerIterationSpaceCoords[i];
				upperQueryCoords[i] -= lowerIterationSpaceCoords[i];
			}
		}

		// subblockQueryBounds now holds the query in the block's own coordinates.
		subblockQueryBounds.assign(datumCoords, upperQueryCoords);

		if(sliceCacheIOThread != null && sliceCacheIOThread.blockNumber != blockNumber
				&& sliceCacheIOThread.blockNumber%2 == arrayIndex) waitOnIOThread();
		CacheDataBlock theBlock = blockArray[arrayIndex];

		if(theBlock.getTag() == blockNumber) {
			theBlock.psubblock(queryBlock,dstBounds, subblockQueryBounds);
		} else {
			// A prefetch for this block is joined. A prefetch of another block, into either slot,
			// is waited for first.
			if(sliceCacheIOThread != null && !sliceCacheIOThread.isDone) {
				if(sliceCacheIOThread.blockNumber == blockNumber) {
					try {
						sliceCacheIOThread.join();
					} catch(InterruptedException ie) {
						new SDBError(1,
						"**** Main thread was interrupted***");
						lookup(queryBlock, dstBounds, queryBounds);
						return;
					}
				} else {
					if((sliceCacheIOThread.blockNumber % 2) == (blockNumber % 2)) {
						waitOnIOThread();
						load(blockNumber);
					} else {
						waitOnIOThread();
						load(blockNumber);
					}
				}

			} else {
				load(blockNumber);
			}			
			theBlock.psubblock(queryBlock,dstBounds, subblockQueryBounds);
		}

		// Same prefetch rule as the single-datum lookup, keyed on the block just read.
		if(blockNumber != lastBlockNumber) {
			lastBlockNumber = blockNumber;
			waitOnIOThread();	// one IO thread at a time
			sliceCacheIOThread = new SliceCacheIOThread(this, (blockNumber + 1)%numBlocks);
			sliceCacheIOThread.start();
		}
	}


	//***********************************************************************

	protected synchronized void load(int blockNumber) {

		CacheDataBlock theBlock = blockArray[blockNumber%2];
		// Block n covers slices lower+n*width through lower+(n+1)*width-1; with lower 5 and width
		// 30, block 2 covers 65 to 94, and the intersection trims the final block when the slice
		// count is not a multiple of the width.
		sQBLowerInts[sliceAxis] = lowerIterationSpaceCoords[sliceAxis] + 
			blockNumber * blockSliceDimension;
		sQBUpperInts[sliceAxis] = lowerIterationSpaceCoords[sliceAxis] + 
			(blockNumber+1) * blockSliceDimension - 1;
		sourceQueryBounds.assign(sQBLowerInts, sQBUpperInts);
		sourceQueryBounds.intersectWith(iterationSpaceBounds);
		// Data is copied into the block from its origin and the tag is set afterwards, so a
		// matching tag means the slot already holds that block.
		theSource.subBasicBlock(theBlock, sourceQueryBounds.copyToOrigin(), sourceQueryBounds);
		theBlock.setTag(blockNumber);
	}

	//**************************************************************************
	void waitOnIOThread() {

		// Returns immediately when there is no thread or it has ended; an interrupted join is
		// reported through InternalFaultError and not retried.
		if(sliceCacheIOThread != null && sliceCacheIOThread.isAlive()) {
			try {
				sliceCacheIOThread.join();
			} catch(InterruptedException ie) {
				new InternalFaultError(1,
					"join() was interrupted in waitOnIOThread()");
			}
		}
	}
	//	***************************************************************************
	/**
	 * SliceCacheIOThread class
	 * 
	 */
	protected class SliceCacheIOThread extends Thread {

		protected ThreadedSliceCache c;
		protected int blockNumber;
		protected boolean isDone = false;

		SliceCacheIOThread(ThreadedSliceCache c, int blockNumber) {
			super("ThreadedSliceCache IO Thread");
			this.c = c;
			this.blockNumber = blockNumber;
		}

		@Override
		public void run() {
			c.load(blockNumber);
			// Set once the load completes; lookups read it together with blockNumber to decide
			// whether to join this thread.
			isDone = true;
		}	
	}
}
