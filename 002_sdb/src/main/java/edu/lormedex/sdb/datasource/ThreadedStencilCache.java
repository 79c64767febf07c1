package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.InternalFaultError;
import edu.lormedex.sdb.common.SDBError;

/**
 *  Design from ThreadedSliceCache:
 *   *Implements a simple data cache with the ability to prefetch a
 *   different, adjacent block in parallel with the readers thread. */

class ThreadedStencilCache extends ThreadedBlockCache 
{
	/** Create this data cache and initialize its state.
	* @param source the indexable data to cache.
	* @param sparsePartitioning the stencil whose partitions define the cache blocks.
	* @param order the axis reference order. */
	ThreadedStencilCache(Indexable source, DSPartitionedStencil sparsePartitioning, AxisOrdering order)
	{
	// Cache blocks take the stencil's partition dimensions and cover the source's whole bounds.
	super(source, source.copyBounds(), sparsePartitioning.getPartitionDimensions(), order);
	this.partitionList = sparsePartitioning.getPartitionListArray();
	stencilPartitioning = sparsePartitioning.getPartitioning();
	}


	/**
	 * Look up a Datum at the given coordinate in this blocked data cache.
	 * If the containing block is in the cache, return the Datum from the block.
	 * Otherwise load the containing block from theSource and then return the correct datum.
	 *
	 * @param dest the store to receive the resulting Datum
	 * @param src the coordinate of the Datum in the coordinate space of this blocked data cache.
	 */
	@Override
	void lookup(final Datum dest, final IndexSpaceID src)
	{
		int tag = 0;
		final int[] srcArray = src.refCoords();
		
		// Compute the tag and datumCoords arrays for this lookup because we will use
		// them in any case, load or in-cache.
		for (int axis = 0; axis < dimensionality; axis += 1)
		{
			// Non-negative coordinates are assumed. With blocks of 16, coordinate 37 is block 2 at
			// offset 5, and the tag is the weighted sum of block coordinates.
			final int blockCoord = (srcArray[axis] - lowerIterationSpaceCoords[axis]) / cacheBlockDimensions[axis];
			datumCoords1[axis] = srcArray[axis] - lowerIterationSpaceCoords[axis] - blockCoord * cacheBlockDimensions[axis];
			tag += blockCoord * tagAxisWeights[axis];
		}
		
		// Only two blocks exist, selected by tag parity. Consecutive tags therefore use different
		// slots, and prefetching tag+1 never overwrites the block just read.
		if (ioThread != null && ioThread.tag != tag && ioThread.tag % 2 == tag % 2) this.waitOnIOThread();
		final CacheDataBlock s = theBlocks[tag % 2];
		if (s.getTag() == tag)
		{
			s.datum(dest, datumCoords1);    // The requested block is already in the cache.
		} else {
			// The lookup waits only for an unfinished prefetch of this very block; otherwise it
			// loads the block synchronously.
			if (ioThread != null && ioThread.tag == tag  && !ioThread.isDone)	
			{
				try
				{			// The requested block is the active prefetch, wait for it
					ioThread.join();
				}
				catch (final InterruptedException e)
				{         // Shouldn't happen because the main thread shouldn't be
					// interrupted
					new SDBError(1, "**** Main thread was interrupted");	// Recover by handling the op by hand
					// After an interrupt the whole lookup is retried from the start.
					lookup(dest, src);
					return;
				}
			} else		// Nothing relevant is happening in the background, do the load
				// by hand.
			{			// load the data into the cache
				load(tag);
			}
			s.datum(dest, datumCoords1);	// Return the requested data element from the data now in the cache block
		}
		// Runs on every lookup, but starts a prefetch only when the block differs from the
		// previous one.
		handleActivePrefetch(tag);
	}


	/**
	 * Look up a sub-block.
	 * If the query fits in one cache block it is copied from that block, loading it first if needed.
	 * If the query spans two neighboring blocks along one axis, each part is copied from its block.
	 * Otherwise the query is handed to the underlying source.
	 * @param dest the {@link BasicBlock} to contain the result of the query
	 * @param destBounds the {@link ISBounds} of dest to receive the results.
	 * @param srcBounds bounds of the data to return in the coordinate space of the blocked data cache.
	 */
	@Override
	void lookup(final BasicBlock dest, final ISBounds destBounds, final ISBounds srcBounds)
	{
    // XXXX Can be implemented to be plenty smarter than this. Look through the grid to be completely accurate.
    // For now we assume things are mostly 2d
		int sharedDim = -1;
		int upSharedBlock = -1;
		int upTag = 0;
		int loTag = 0;
		final int dim = this.dimensionality;

		final int[] srcLwr = srcBounds.getLowerArray();
		final int[] srcUpr = srcBounds.getUpperArray();
		
		// Fills queryBoundsDimensions with the extent of the query on each axis.
		srcBounds.getDimensions(queryBoundsDimensions);
		
		for (int axis = 0; axis < dim; axis += 1) // With a multi-block queries we always need to pick off edge pieces by hand because those
		// are likely larger than the cache block.  Here we make sure that the rest of the query
		// only covers pieces of the blocks by adjusting the upper bounds.
		{
			final int axisLowerBlock = (srcLwr[axis] - lowerIterationSpaceCoords[axis]) / cacheBlockDimensions[axis];
			final int axisUpperBlock = (srcUpr[axis] - lowerIterationSpaceCoords[axis]) / cacheBlockDimensions[axis];
			// Records an axis on which the query crosses exactly one block boundary; if several
			// do, the last one wins.
			if (axisUpperBlock - axisLowerBlock == 1)
			{
				sharedDim = axis;
				upSharedBlock = axisUpperBlock;
			}
			// Offsets are relative to the lower block. datumCoords2 runs past that block when the
			// query crosses a boundary.
			datumCoords1[axis] = srcLwr[axis] - lowerIterationSpaceCoords[axis] - axisLowerBlock * cacheBlockDimensions[axis];
			datumCoords2[axis] =
			datumCoords1[axis] + queryBoundsDimensions[axis] - 1;
			loTag += axisLowerBlock * tagAxisWeights[axis];
			upTag += axisUpperBlock * tagAxisWeights[axis];
		}

		if (ioThread != null && ioThread.tag != loTag && ioThread.tag % 2 == loTag % 2) this.waitOnIOThread();
		final CacheDataBlock s = theBlocks[loTag % 2];
		// the query fits into one block
		if (loTag == upTag)
		{
			subblockQueryBounds.assign(datumCoords1, datumCoords2);
			if (s.getTag() == loTag)
				// The requested block is already in the cache.
			{
				s.subblock(dest, destBounds, subblockQueryBounds);
			} else {
				if (ioThread != null && ioThread.tag == loTag &&  !ioThread.isDone)
				
				{                 // The requested block is the active prefetch, wait for it
					try
					{
						ioThread.join();             
					}
					catch (final InterruptedException e)
					{         // Shouldn't happen because the main thread shouldn't be
						// interrupted
						new SDBError(1, "**** Main thread was interrupted");	// Recover by handling the op by hand
						lookup(dest, destBounds, srcBounds);
						return;
					}
				} else            // Nothing relevant is happening in the background, do the load
				// by hand.
				{                 // load the data into the cache
					load(loTag);
				}
				s.subblock(dest, destBounds, subblockQueryBounds); // Return the requested data element from the data now in the cache block
			}
		} else if (upTag - loTag == 1) {
			//a query can use two blocks but not come from adjacent blocks
			if (sharedDim != -1) {
				// The split falls at the last index before the upper block. With blocks of 16 and
				// a query of 10..20, the lower part is 10..15 and the upper part 16..20.
				System.out.println("Neighboring blocks:  sharedDimension="+sharedDim);
				// Copy the part of the query that lies in the lower block.
				// The query is given in block coordinates of the lower block.
				final ISBounds localBounds = new ISBounds(datumCoords1, datumCoords2);
				SliceCacheISBounds.lowerTSCUtil(localBounds,destBounds,queryBlockDstBounds,subblockQueryBounds,sharedDim,  cacheBlockDimensions[sharedDim] - 1,cacheBlockDimensions[sharedDim]);
				final CacheDataBlock thisBlock = theBlocks[loTag % 2];
				if (thisBlock.getTag() != loTag) load(loTag);
				System.out.println("qbdb="+queryBlockDstBounds+" sbqb="+subblockQueryBounds);
				thisBlock.psubblock(dest, queryBlockDstBounds, subblockQueryBounds);
				// Copy the part of the query that lies in the upper block.
				SliceCacheISBounds.upperTSCUtil(localBounds,destBounds,queryBlockDstBounds,subblockQueryBounds,sharedDim,  cacheBlockDimensions[sharedDim] - 1,cacheBlockDimensions[sharedDim]);
				final CacheDataBlock nextBlock = theBlocks[upTag % 2];
				// The upper block has tag loTag+1, the one a prefetch would fill, so any running
				// load must finish before it is read.
				this.waitOnIOThread();
				if (nextBlock.getTag() != upTag) load(upTag);
				nextBlock.psubblock(dest, queryBlockDstBounds, subblockQueryBounds);
			}
			else { // the blocks are tag adjacent but not neighbors. Multiple grid cell crossings to produce contiguous tags
				// in 3d this could happen with rows and columns. 
				System.out.println("Consecutive tags, but not neighbors.");
				// Waiting first keeps the background load and this direct source read from using
				// the source at the same time.
				this.waitOnIOThread();
				theSource.subblock(dest, destBounds, srcBounds); // implement with subblockQueryBounds XXXX
			}
		} else {
			// Otherwise, query spans a grid so we hand off to the data source below us to fill up the query in
			// the best way we can.
			this.waitOnIOThread();    // let the data source below do all the work
			theSource.subblock(dest, destBounds, srcBounds); // implement with subblockQueryBounds XXXX
		}
		// Prefetch follows the lower block of the query.
		handleActivePrefetch(loTag);
	}

	/**
	 * If this read is on a different block than the previous read, then
	 * create and launch a thread that loads the following block into the cache.
	 *
	 * @param tag of the block just read.
	 */
	private void handleActivePrefetch(final int tag)
	{
		if (tag != lastTag)
		{
			lastTag = tag;
			// Wraps to 0 after the last tag: with 12 tags, tag 11 prefetches 0. The earlier thread
			// is joined first, so one IO thread runs at a time.
			this.waitOnIOThread();
			final int nextTag = (tag + 1) % numTags;
			ioThread = new CacheIOThread(this, nextTag);	// Create an IO thread that has some work to do and start it working.
			ioThread.start();
		}
	}


	/**
	 * Waits for the current IO thread to terminate.
	 */
	@Override
	void waitOnIOThread()
	{
		// Returns at once if no thread was started or the last one has finished.
		if (ioThread != null && ioThread.isAlive())
		{
			try
			{
				ioThread.join();
			}
			catch (final InterruptedException e)
			{
				new InternalFaultError(1, "join() was interrupted in waitOnIOThread()");
			}
		}
		return;
	}

	/**
	 * Load the data of one stencil partition into the cache block selected by its tag.
	 * @param partitionIndex index into the partition list.
	 */
	protected synchronized void loadStencilPartition(final int partitionIndex)
	{
		// The partition's bounds come from the stencil partitioning, and the slot is chosen by tag
		// parity as in load().
		final IndexSpaceID psID = ((IndexSpaceID) partitionList[partitionIndex]);
		// The stencil partitioning fills in the bounds of this partition.
		sourceQueryBounds.assign(sQBLowerInts, sQBUpperInts);
		stencilPartitioning.getIndexedBounds(sourceQueryBounds, psID);
		final int[] partitionLower = sourceQueryBounds.getLowerArray();
		long tag = 0;
		for (int axis = 0; axis < dimensionality; axis += 1)
		{
			// The tag is the weighted sum of the partition's block coordinates, as in lookup().
			tag += ((partitionLower[axis] - lowerIterationSpaceCoords[axis]) / cacheBlockDimensions[axis]) * tagAxisWeights[axis];
		}
		final CacheDataBlock dest = theBlocks[(int)(tag % 2)];
		// The call takes the target cache data block, bounds within that block, and
		// a set of bounds to copy from a physical source
		theSource.subblock(dest, cacheBlockBounds, sourceQueryBounds);
		dest.setTag(tag);
	}

	/*
	* Load the data block identified by tag into the cache.
	*
	* The tag is converted to block coordinates; the block's bounds are those coordinates
	* times the cache block dimensions, clipped to the upper bounds of the space.
	*/
	@Override
	protected synchronized void load(final int tag)
	{
		// Synchronized so the IO thread and a reader never fill a slot at the same time.
		final CacheDataBlock s = theBlocks[tag % 2];

		final int dim = this.dimensionality;

		// Compute the block coordinates of this tag.
		spacePartitioningOrdering.computeCoords(tag, partitioningCoords, tagAxisWeights);
																 
		// From this we find the lower coordinates and then find the first element in the
		// cache data block's data in it's original coordinates.
		for (int axis = 0; axis < dim; axis += 1)
		{
			// With blocks of 16, block coordinate 3 spans 48..63; with the space ending at 50, it
			// is clipped to 48..50.
			sQBLowerInts[axis] = lowerIterationSpaceCoords[axis] + partitioningCoords[axis] * cacheBlockDimensions[axis];
			sQBUpperInts[axis] = sQBLowerInts[axis] + cacheBlockDimensions[axis] - 1;
			// Then clip it to the total amount of data... // XXXX blocks need to check rank of bounds
			sQBUpperInts[axis] = sQBUpperInts[axis] >upperIterationSpaceCoords[axis] ? upperIterationSpaceCoords[axis] : sQBUpperInts[axis];
		}
		sourceQueryBounds.assign(sQBLowerInts, sQBUpperInts);
		// This call takes the target block, bounds within that block, and
		// a set of bounds to copy from a physical source
		theSource.subBasicBlock(s, sourceQueryBounds.copyToOrigin(), sourceQueryBounds);
		// The tag is set only after the copy, so a slot's tag names data that has finished
		// loading.
		s.setTag(tag);
	}



//******************************************************************
//********** CacheIOThread Definition **************************
//******************************************************************

/** Asynchronous load operation. An IOThread loads one block into the cache
  * so that a reader can overlap block data operations. */
  

protected class CacheIOThread extends Thread
	{
	/** Asynchronous IO thread.
	* @param s the <code>ThreadedStencilCache</code> this thread is acccesing
	* @param tag the tag of the block to read in */
	CacheIOThread(final ThreadedStencilCache s, final int tag)
		{
		super("ThreadedSliceCache IO Thread");
		this.c = s;
		this.tag = tag;
		}

	@Override
	public void run()
		{
		c.load(this.tag);
		// Set after load() returns. lookup() uses it to skip joining a prefetch that has already
		// finished.
		isDone = true;      // signal completion
		}


	//  ***************** Private Method and Data Areas ******************
	protected ThreadedStencilCache c;
	protected int tag;
	protected boolean isDone = false;
	}


//******************************************************************
//********** Fields **************************
//******************************************************************

	Object[] partitionList; // the list of index elements that make up the sparse stencil partitioning
	ISPartitioning stencilPartitioning;
	private CacheIOThread ioThread;
}
