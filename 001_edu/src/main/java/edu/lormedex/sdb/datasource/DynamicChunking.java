package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.EulerAngles;
import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.SDBError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sourceforge.sizeof.SizeOf;

/**
 *  Demand-driven chunking with changing chunk size and shape
 */
public class DynamicChunking extends DataSource {
    private DataSource dataSource;






    private ISBounds iterationSubvolume;





    public DynamicChunking(DataSource theDataSource) {
        super(theDataSource.getName(), theDataSource.getRecordDescriptor(), theDataSource.getBounds());
        dataSource = theDataSource;
        // Until an iteration subvolume is set, the whole data source is the subvolume.
        iterationSubvolume = theDataSource.getBounds();
        blockTableOptimization = false;
        blockOrdering = new AxisOrdering(theDataSource.dim());
        // The LRU list is circular and doubly linked with this sentinel; it is empty when the
        // header points to itself. The head (next) is the most recently used block and the tail
        // (previous) the least.
        lruListHeader = new Block(null, 0);
        lruListHeader.next = lruListHeader;
        lruListHeader.previous = lruListHeader;


    }










    public DataSource getDataSource() {
        return dataSource;
    }


	/*
		Set memory for Dynamic Chunking 
		If it is greater than dynamic chunking can have then set memory to dynamic chunking's freememory
	 */
    public void setMemory(long theMemory) {
        long freeDynamicChunkingMemory = getFreeMemoryForDynamicChunking();
        // The request is capped at 80% of the heap memory that is free right now.
        if (freeDynamicChunkingMemory < theMemory) {
            theMemory = freeDynamicChunkingMemory;
        }
        memory = theMemory;
    }

    public long getMemory() {
        return memory;
    }

    /*
   		Part of optimization for Block Table.
   		Set the iterationSubvolume.
   */
    public void setIterationSubvolume(ISBounds bounds) {
        // The iteration subvolume can be set only once; later calls, including those from the
        // block size setters, are ignored.
        if (!blockTableOptimization) {
            iterationSubvolume = bounds;
            blockTableOptimization = true;
            logger.info("Block Table Optimization: iterationSubvolume " + iterationSubvolume);
        }
    }
	/*
			Part of optimization for Block Size
			Manages an instance of Block Size Optimization
			
			eulerAngles: slice when looking from one particular direction
			iterationSubvolume: subvolume the iterator gives
	 */
    public void setBlockSizeSliceOptimization(EulerAngles angles, ISBounds iterSubvolume) {
        setIterationSubvolume(iterSubvolume);

        IndexSpaceID subvolumeDimensions = iterSubvolume.getDimensions();

        blockSizeSliceOptimization = new BlockSizeSliceOptimization(angles, subvolumeDimensions);

        logger.info("Block Size Slice Optimization: eulerAngles " + angles + " iterationSubvolume " + iterSubvolume);
    }

    /*
    Part of optimization for Block Size
    Manages an instance of Block Size Adaptive Optimization
    Requires the block dimensions to be set beforehand

    iterationSubvolume: subvolume the iterator gives
    iteratorID: identifies the iteration
*/
    public void setBlockSizeAdaptiveOptimization(ISBounds iterSubvolume, String iteratorID) {
        // Adaptive optimization uses coordinate 0 as the block edge, so block dimensions must
        // already be set.
        setIterationSubvolume(iterSubvolume);
        if(blockDimensions == null) {
            throw new IllegalStateException("You need a default block size for block size adaptive optimization");
        }
        blockSizeAdaptiveOptimization = new BlockSizeAdaptiveOptimization(iteratorID,blockDimensions.getCoord(0));
    }
    public ISBounds getIterationSubvolume() {
        return iterationSubvolume;
    }

    public void setBlockAccessedCallback(BlockAccessCallback blockAccessed) {
        callback = blockAccessed;
    }

    public void setBlockDimensions(IndexSpaceID dims) {
        // Block dimensions and partition ratio are mutually exclusive ways of choosing the block
        // size.
        if (partitionRatio != null) throw new IllegalStateException("You cannot set both blockDimension and partitionRatio");
        blockDimensions = dims;
    }

    public void setPartitionRatio(IndexSpaceID partiionRatio) {
        if (blockDimensions != null) throw new IllegalStateException("You cannot set both blockDimension and partitionRatio");
        this.partitionRatio = partiionRatio;
    }

    public IndexSpaceID getBlockDimensions() {
        return blockDimensions;
    }

    public String getStatistics() {
        return "page hit=" + blockHit +
                " page load=" + memoryBlockCount +
                " page replace=" + blockReplace
                ;
    }

    public void activate() {
        // Activating twice has no further effect.
        if (super.isActivated()) return;
        super.activate();
        dataSource.activate();

        setupSizeOf();
        // The partition ratio must become block dimensions before the voxel size and block table
        // are computed.
        partitionRatio2blockDimensions();

        // Memory is 0 after deactivate, so reactivating requires another setMemory call, or this
        // branch deactivates again.
        if (memory != 0 && dataSource.isActivated()) {
            // The voxel size of the first voxel in the subvolume is used for every block, so all
            // voxels are taken to have that size.
            int pageVoxelSize = dataSource.datum(iterationSubvolume.getLower()).byteSize();

            // calclate optimal page size for blocks.
            if (isOptimizedBlockSizeSlice()) {
                blockSizeSliceOptimization.setVoxelSize(pageVoxelSize);
                blockSizeSliceOptimization.setAvailableMemory(memory);

                int blockSize = blockSizeSliceOptimization.optimizeBlockSize();
                // A result of 0 keeps the block dimensions already set; those must exist before
                // activation.
                if (blockSize != 0) {
                    for (int i = 0; i < blockDimensions.dim(); i++) {
                        blockDimensions.setCoord(i, blockSize);
                    }
                }

            }

            // Regars the first block size as the optimal
            else if(isOptimizedBlockSizeAdaptive()) {
                int firstBlockSize = blockSizeAdaptiveOptimization.readBlockEdge();
                for (int i = 0; i < blockDimensions.dim(); i++) {
                    blockDimensions.setCoord(i, firstBlockSize);
                }
                // The iteration counts as non-thrashing until accessBlock detects otherwise.
                typeOfIteration = BlockSizeAdaptiveOptimization.TypeOfIteration.NO_THRASHING;
            }

            isActivated = allocateBlockTable(pageVoxelSize);

            // init to discover thrasing
            if(isActivated && isOptimizedBlockSizeAdaptive()) {
                // This has to follow allocateBlockTable, which creates the table whose length is
                // passed here.
                blockSizeAdaptiveOptimization.initDiscoverThrashing(iterationSubvolume.getDimensions(), blockDimensions.getCoord(0),blocks.length);
            }



        } else {
            deactivate();
        }
    }

    private boolean allocateBlockTable(int pageVoxelSize) {
        IndexSpaceID iterationSubvolumeDimensionsInBlocks = iterationSubvolume.getDimensions().setDimensionsInUnits(blockDimensions);
        axisWeightsForSubvolumeDimensionsInBlocks = blockOrdering.makeAxisWeights(iterationSubvolumeDimensionsInBlocks);
        // The product is int arithmetic, so voxel size times block volume must stay below
        // Integer.MAX_VALUE.
        int blockMemory = pageVoxelSize * (int) blockDimensions.volume(); // no block overlap
        int subvolumeBlockCount = (int) iterationSubvolumeDimensionsInBlocks.volume();
        long blockTableMemory = BlockSizeSliceOptimization.estimateBlockTableMemory(subvolumeBlockCount);
        long estimateBlockSize = BlockSizeSliceOptimization.estimateBlockMemory(blockMemory);
        // Blocks that fit after reserving the table, by integer division: memory 1000, table 100,
        // block 200 gives 4. If the table alone needs more than memory the result is zero or
        // negative and activation fails.
        maxMemoryBlockCount = (int) ((memory - blockTableMemory) / estimateBlockSize);
        if (maxMemoryBlockCount <= 0) {
            logger.warning("Not enough memory! Available memory is " + memory +
                    ". Memory for block table is " + blockTableMemory +
                    ". Memory for a block is " + estimateBlockSize);
            deactivate();
            return false;
        }
        blocks = new Block[subvolumeBlockCount];
        logger.info("Cache memory is " + memory + " which fits " + maxMemoryBlockCount + " blocks" +
                "\nBlock table has " + subvolumeBlockCount + " entries, its memory is " + SizeOf.sizeOf(blocks) + " bytes which was estimated to " +
                BlockSizeSliceOptimization.estimateBlockTableMemory(subvolumeBlockCount) + " bytes" +
                "\nBlock memory was estimated to " + BlockSizeSliceOptimization.estimateBlockMemory(blockMemory));
        return true;

    }

    public void deactivate() {
        // The block edge and thrashing outcome are recorded before the counters and table are
        // reset.
        if(isOptimizedBlockSizeAdaptive()) {
            blockSizeAdaptiveOptimization.writeIterationInfo(blockDimensions.getCoord(0),typeOfIteration);
        }
        super.deactivate();
        blockReplace = 0;
        blockHit = 0;
        memoryBlockCount = 0;
        memory = 0;
        lruListHeader.next = lruListHeader;
        lruListHeader.previous = lruListHeader;

        blocks = null;
    }

    public int getMaxMemoryBlockCount() {
        return maxMemoryBlockCount;
    }

	/*	Find the page id the current data location id is.
	 *	Find the specific block it's using
	 *	Use IntegerIndexSpaceId to find the coordinates
	 */
    public void datum(Datum theDatum, IndexSpaceID dataId) {
        checkActivated();
        if (logger.isLoggable(Level.FINER)) logger.finer("\ndataId=" + dataId);
        // The copy only supplies an object of the right dimension; accessBlock overwrites it with
        // the offset inside the block.
        IndexSpaceID blockRelativeDataId = new IntegerIndexSpaceID(dataId);
        Block block = accessBlock(dataId, blockRelativeDataId);

        block.data.datum(theDatum, blockRelativeDataId);

    }


    public void datum(Datum theDatum, IndexSpaceID dataId, FieldIDMapper fieldIDMapper) {
        throw new UnsupportedOperationException("Not yet implemented");
    }


    /**
     The block--relative subblock copy routine. Copies data from dataSource--relative rectangular region
     denoted by "src" to block--relative rectangular region denoted by "dst". Note that both "src" and "dst"
     are dataSource--relative. We need two steps: 1) convert both "src" and "dst" to blockRelative before
     actually copy the data.
     */
    public void subblock(DataBlock theBlock, ISBounds dstBounds, ISBounds srcBounds) {
        checkActivated();
        if (logger.isLoggable(Level.FINE)) logger.fine("============== copy src: " + srcBounds + "to dst: " + dstBounds);
        // On mismatched dimensions nothing is copied and the call returns normally after logging.
        if (!dstBounds.getDimensions().equals(srcBounds.getDimensions())) {
            String message = "dstBounds dimensions " + dstBounds.getDimensions() + " different than srcBounds dimensions "
                    + srcBounds.getDimensions();
            logger.warning(message);
            new SDBError(0, message);
            return;
        }

        //  Briefly speaking, we need to find the coorect Src blocks and and the corresponding Dst blocks.
        ArrayList<Integer>[] srcStart = subblocksStart(srcBounds);
        // Each start is shifted by the same offset, so every destination piece has the same size
        // as its source piece.
        ArrayList<Integer>[] dstStart = translateSubblockStart(srcStart, srcBounds.getLower(), dstBounds.getLower());
        int[] lengths = new int[srcBounds.dim()];
        for (int i = 0; i < lengths.length; i++) {
            // A list of n starts describes n - 1 pieces; it always holds at least lower and upper
            // + 1, so each length is at least 1.
            lengths[i] = srcStart[i].size() - 1;
        }

        Iterator<int[]> copyIterator = new SubblockIndexIterator(lengths);
        // These two are for doing the block level copy below
        ISBounds srcSubblockBounds = new ISBounds(new IntegerIndexSpaceID(srcBounds.getLower(), 0),
                new IntegerIndexSpaceID(srcBounds.getLower(), 0));
        ISBounds dstSubblockBounds = new ISBounds(srcSubblockBounds);

        while (copyIterator.hasNext()) {
            int[] index = copyIterator.next();
            convertBlockStartIndex(index, srcSubblockBounds, srcStart);
            convertBlockStartIndex(index, dstSubblockBounds, dstStart);
            // Each piece lies inside a single cache block, so copySubblock needs only one
            // accessBlock call.
            copySubblock(theBlock, dstSubblockBounds, srcSubblockBounds);
        }

    }

    public void subblock(DataBlock theBlock, ISBounds dstBounds, ISBounds srcBounds, FieldIDMapper fieldIDMapper) {
        if (fieldIDMapper != null && !fieldIDMapper.isIdentityMapper())
            throw new UnsupportedOperationException("Not yet implemented");
        subblock(theBlock, dstBounds, srcBounds);
    }

    public Iterator<ISBounds> getBlockBoundsIterator() {
        return new BlockBoundsIterator();
    }

    public boolean isOptimizedBlockTable() {
        return blockTableOptimization;
    }

    public boolean isOptimizedBlockSizeSlice() {
        return blockSizeSliceOptimization != null;
    }

    public boolean isOptimizedBlockSizeAdaptive() {
        return blockSizeAdaptiveOptimization != null;
    }


    public void partitionRatio2blockDimensions() {
        if (partitionRatio != null) {
            if (!blockTableOptimization) {
                throw new IllegalStateException("To specify partitionRatio you need blockTableOptimization");
            }
            // Each block edge is the subvolume extent divided by the ratio: 256 voxels with ratio
            // 4 gives 64. Only three axes are handled.
            blockDimensions =
                    new IntegerIndexSpaceID(iterationSubvolume.getDimension(0) / partitionRatio.getCoord(0),
                            iterationSubvolume.getDimension(1) / partitionRatio.getCoord(1),
                            iterationSubvolume.getDimension(2) / partitionRatio.getCoord(2));
        }
    }

    // datasource relative
    private ArrayList<Integer>[] subblocksStart(ISBounds bounds) {
        ArrayList<Integer>[] srcArray = new ArrayList[bounds.dim()];
        IndexSpaceID lower = bounds.getLower();
        IndexSpaceID upper = bounds.getUpper();

        IndexSpaceID pageId = new IntegerIndexSpaceID(lower);
        // subvolume relative
        dataSourceToSubvolumeAndBlock(lower, pageId, null);
        IndexSpaceID blockId = new IntegerIndexSpaceID(pageId).divide(blockDimensions);
        for (int i = 0; i < srcArray.length; i++) {
            srcArray[i] = new ArrayList<Integer>();

            srcArray[i].add(lower.getCoord(i));
            // The first boundary after lower is the start of the next block along this axis.
            for (int subblockStart = iterationSubvolume.getLower(i) + (blockId.getCoord(i) + 1) * blockDimensions.getCoord(i);
                 subblockStart <= upper.getCoord(i);
                 subblockStart += blockDimensions.getCoord(i)) {
                srcArray[i].add(subblockStart);

            }
            // this ArrayList always have upper + 1 as the last element
            srcArray[i].add(upper.getCoord(i) + 1);

        }
        return srcArray;
    }

    private ArrayList<Integer>[] translateSubblockStart(ArrayList<Integer>[] src, IndexSpaceID srcLower, IndexSpaceID dstLower) {
        //srcArray is same dimension as dataSource
        ArrayList<Integer>[] dstArray = new ArrayList[src.length];
        for (int i = 0; i < src.length; i++) {
            dstArray[i] = new ArrayList<Integer>();
            Iterator<Integer> it = src[i].iterator();
            while (it.hasNext()) {
                int val = it.next();
                val -= srcLower.getCoord(i);
                val += dstLower.getCoord(i);
                dstArray[i].add(val);
            }
        }
        return dstArray;
    }

    private void remove(Block block) {
        block.previous.next = block.next;
        block.next.previous = block.previous;
    }

    private void addFirst(Block block) {
        block.next = lruListHeader.next;
        block.previous = lruListHeader;
        lruListHeader.next.previous = block;
        lruListHeader.next = block;
    }

    // subvolume relative
    private ISBounds dataSourceRelativeBlockBounds(int blockID) {
        // this would get the coordinates of a block in the subvolume

        //  COordinates as integers are set
        int[] subvolumeRelativeBlockCoords = new int[axisWeightsForSubvolumeDimensionsInBlocks.length];
        // Since block numbers are given by axis ordering, this method gets the coordinates for blockID
        blocks[blockID].data.getAxisOrdering().computeCoords(blockID, subvolumeRelativeBlockCoords,axisWeightsForSubvolumeDimensionsInBlocks);

        // This converts to Intger index space
        IndexSpaceID subvolumeRelativeBlockCoordsId = new IntegerIndexSpaceID(subvolumeRelativeBlockCoords);

        return dataSourceRelativeBlockBounds(subvolumeRelativeBlockCoordsId);
    }

    // subvolume relative
    private ISBounds dataSourceRelativeBlockBounds(IndexSpaceID subvolumeRelativeBlockCoordsId) {
        // gets the coords of the block in the subvolume
        int[] subvolumeRelativeBlockCoords = subvolumeRelativeBlockCoordsId.refCoords();
        // gets the coords of the block
        int[] blockDims = blockDimensions.refCoords();
        ISBounds blockBounds = new ISBounds(blockDimensions);
        int[] lower = blockBounds.getLowerArray();
        int[] upper = blockBounds.getUpperArray();
        // upper end of datasource
        int[] dataSourceUpper = dataSource.getBounds().getUpperArray();
        for (int i = 0; i < lower.length; i++) {
            // re adds the lower bound of the iteration subvolume to the coord calculated above
            // this would translate it to the datasource coordinates
            // then multiply by block dims
            lower[i] = iterationSubvolume.getLower(i) + subvolumeRelativeBlockCoords[i] * blockDims[i];
            // Edge blocks are clipped to the data source: lower 96 with block edge 8 gives upper
            // 103, cut to 99 if the source ends at 99.
            upper[i] = lower[i] + blockDims[i] - 1;
            // checks if the upper is over the extent of the dims of the dat
            // brings it back down to edge of dataset
            if (upper[i] > dataSourceUpper[i]) upper[i] = dataSourceUpper[i];
        }
        if (logger.isLoggable(Level.FINER)) logger.finer("\npageId=" + subvolumeRelativeBlockCoordsId + " pageBounds=" + blockBounds);
        return blockBounds;
    }

    private static void convertBlockStartIndex(int[] index, ISBounds subblock, ArrayList[] subblockStart) {
        // This converts the index to the correct values based on the start arrays
        for (int i = 0; i < subblock.dim(); i++) {
            // this is saying find the value of the lower index value, whatever that points to
            subblock.setLower(i, (Integer) subblockStart[i].get(index[i]));
            // value at upper = next(ish) lower minus 1, basically last - 1
            subblock.setUpper(i, (Integer) subblockStart[i].get(index[i] + 1) - 1);
        }
    }

    /*
         Here is where we create the blocks if they don't exist and then do the actual copy into the given datastructure
       */
    private void copySubblock(DataBlock theBlock, ISBounds dstSubblockBounds,
                              ISBounds/*dataSourceRelative*/ srcSubblockBounds) {
        if (logger.isLoggable(Level.FINE)) logger.fine("copy src: " + srcSubblockBounds + "to dst: " + dstSubblockBounds);

        IndexSpaceID blockRelativeSrcLower = new IntegerIndexSpaceID(0,0,0);
        // access to the block given by the relevants bounds of the source subvolume that are given
        Block block = accessBlock(srcSubblockBounds.getLower(), blockRelativeSrcLower);

        // uses mod to get  the block coordinates at the upper end of the source subvolume
        IndexSpaceID blockRelativeSrcUpper = new IntegerIndexSpaceID(0, 0, 0);
        // The lower corner's block offset came from accessBlock; the upper corner is in the same
        // block, so the modulo alone gives its offset.
        dataSourceToSubvolumeAndBlock(srcSubblockBounds.getUpper(), null, blockRelativeSrcUpper);

        block.data.subblock(theBlock, dstSubblockBounds, new ISBounds(blockRelativeSrcLower, blockRelativeSrcUpper));

    }

    // datasource->memblock
    private Block accessBlock(IndexSpaceID dataSourceRelativeId, IndexSpaceID blockRelativeId) {

        IndexSpaceID subvolumeRelativeId = new IntegerIndexSpaceID(dataSourceRelativeId);
        // translate from datasource relative to subvolume relative coordinates
        // +blockRelativeID
        dataSourceToSubvolumeAndBlock(dataSourceRelativeId, subvolumeRelativeId, blockRelativeId);

        // gets the block ID based on the actual datasource id and block dimensions
        // SUBVOLUME RELATIVE
        IndexSpaceID blockId = new IntegerIndexSpaceID(subvolumeRelativeId).divide(blockDimensions);

        // compute the index of the block in the subvolume
        int blockIndex = (int) AxisOrdering.computeOffset(blockId, axisWeightsForSubvolumeDimensionsInBlocks);
        // The index is where the data is actually stored in the hope of getting an array index for where it is in memory
        Block block = blocks[blockIndex];

        if (block == null) {
            ISBounds blockToRead = dataSourceRelativeBlockBounds(blockId);
            // The thrashing check runs before anything is evicted or read. CacheThrashingError is
            // an Error, so catch (Exception) does not stop it.
            if(isOptimizedBlockSizeAdaptive() && blockSizeAdaptiveOptimization.isThrashingIfReadBlock(blockToRead.getDimensions(),blockIndex)) {
                typeOfIteration = BlockSizeAdaptiveOptimization.TypeOfIteration.THRASHING;
                logger.info(""+BlockSizeAdaptiveOptimization.TypeOfIteration.THRASHING);
                throw new CacheThrashingError();
            }

            // New blocks are created until maxMemoryBlockCount are resident; from then on every
            // miss evicts one.
            block = memoryBlockCount < maxMemoryBlockCount ?
                    createLRUBlock(blockIndex, blockToRead)
                    :replaceLRUBlock(blockIndex, blockToRead);
            // Counts misses; it starts at -1.
            currentBlockIndex ++;
        }
        else {
            // A hit moves the block to the list head so it becomes the last candidate for
            // eviction.
            blockHit++;
            remove(block);
            addFirst(block);
        }
        // The callback receives bounds recomputed on every access, hits included.
        if (callback != null) callback.blockAccess(block.index, dataSourceRelativeBlockBounds(block.index));
        return block;
    }

    // pureDataSource->subvolume&memblock
    private void dataSourceToSubvolumeAndBlock(IndexSpaceID dataSourceRelativeId,
                                              IndexSpaceID subvolumeRelativeID,
                                              IndexSpaceID blockRelativeId) {
        if (subvolumeRelativeID == null)
            subvolumeRelativeID = new IntegerIndexSpaceID(dataSourceRelativeId);
        else
            subvolumeRelativeID.set(dataSourceRelativeId);
        // if we are not using a subvolume then these will be the same
        // if we are using a subvolume though then the coordinates change differing from the og datasource coordinates
        if(blockTableOptimization) subvolumeRelativeID.subtract(iterationSubvolume.getLower());
    	/*
    	coordinate types
      		1: BlockRelative: coordinates inside the page
      	  	2. subvolumeRelative: coordinate inside the subvolume
       		3. dataSourceRelative: coordinate inside the datasource
       		4. worldrelative: not an issue
    	*/
        // block{next}Id = subvolume{nextID} mod blockDimensions
        if (blockRelativeId == null)
            blockRelativeId = new IntegerIndexSpaceID(subvolumeRelativeID);
        else
            blockRelativeId.set(subvolumeRelativeID);

        // it checks against the current coord id to see if it goes over the size
        // of the block
        blockRelativeId.mod(blockDimensions);
    }

    private Block createLRUBlock(int blockIndex, ISBounds blockToRead) {

        // The DataBlock always has the full block dimensions, even for blocks clipped at the data
        // source edge, so any block can later be reused by replaceLRUBlock.
        Block block = blocks[blockIndex] = new Block(dataSource.createDataBlock(new ISBounds(blockDimensions)), blockIndex);

        // Data goes into the block-relative region at the origin with the size of blockToRead; for
        // a clipped block only that corner is filled.
        dataSource.subblock(block.data, new ISBounds(blockToRead.getDimensions()), blockToRead);

        blockNumber++;
        if (logger.isLoggable(Level.FINE)) logger.fine("page number " + blockNumber + ": create for subblock=" + blockToRead);

        addFirst(block);
        memoryBlockCount++;
        // The first block's measured size is logged once for comparison with the estimate used to
        // size the cache.
        if(memoryBlockCount==1) {
            logger.info("Measured block memory: " + block.sizeOf());
        }
        // Forcing garbage collection is done only when FINEST logging is on, every tenth block.
        if (logger.isLoggable(Level.FINEST) && memoryBlockCount % 10 == 0) {
            Runtime.getRuntime().gc();
            long freeMemoryAfterLoading = Runtime.getRuntime().freeMemory();
            logger.finest("\nmemoryPageCount=" + memoryBlockCount +
                    "\n" + "freeMemoryDifference=" + (freeMemory - freeMemoryAfterLoading));
            freeMemory = freeMemoryAfterLoading;
        }
        return block;
    }

    private Block replaceLRUBlock(int blockIndex, ISBounds blockToRead) {

        // The eviction victim is the list tail, the least recently used block; its DataBlock is
        // reused rather than reallocated.
        Block block = lruListHeader.previous;
        // Clear the victim's old table slot first so no two table entries ever share one Block
        // object.
        blocks[block.index] = null;
        blocks[blockIndex] = block;
        // The stored index must follow the move, or a later eviction would clear the wrong table
        // slot.
        block.index = blockIndex;

        remove(block);
        addFirst(block);

        dataSource.subblock(block.data, new ISBounds(blockToRead.getDimensions()), blockToRead);

        // logs the information for creation
        blockNumber++;
        if (logger.isLoggable(Level.FINE)) logger.fine("page number " + blockNumber + ": replace with subblock=" + blockToRead);

        // replacement page count going up
        blockReplace++;
        if(logger.isLoggable(Level.FINEST)) {
            if(blockReplace%1000==0) logger.finest("\npageReplace=" + blockReplace);
        }
        return block;
    }



    private static class Block {
        DataBlock data;
        int index;
        Block next;
        Block previous;

        Block(DataBlock theData, int theIndex) {
            data = theData;
            index = theIndex;
        }

        long sizeOf() {
            // Shallow size of the Block plus the deep size of its data.
            return SizeOf.sizeOf(this) + SizeOf.deepSizeOf(data);
        }
    }

    private void setupSizeOf() {
        // Static and final fields are skipped so the measurement counts per-instance data only.
        SizeOf.skipStaticField(true);
        SizeOf.skipFinalField(true);
    }

    private boolean blockTableOptimization = false;


    private AxisOrdering blockOrdering;


    private Block lruListHeader;
    /**
     * Field initializers run before the constructor body, so the default is 80% of the heap that
     * is free at construction.
     */
    private long memory = getFreeMemoryForDynamicChunking();
    private IndexSpaceID blockDimensions;
    private IndexSpaceID partitionRatio;
    private int blockHit;
    private int blockReplace;
    private int maxMemoryBlockCount;
    private int memoryBlockCount;
    private int blockNumber;
    private Block blocks[];
    private long[] axisWeightsForSubvolumeDimensionsInBlocks;

    private int currentBlockIndex = -1;
    private long freeMemory;
    private BlockAccessCallback callback;

    private class BlockBoundsIterator implements Iterator<ISBounds> {
        private int index = -1;

        BlockBoundsIterator() {
            // Advances to the first loaded table entry, so hasNext is false for an empty cache.
            incrementIndex();
        }

        public boolean hasNext() {
            // Requires an activated cache, since the block table exists only then.
            return index < blocks.length;
        }

        public ISBounds next() {
            ISBounds result = dataSourceRelativeBlockBounds(index);
            incrementIndex();
            return result;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        private void incrementIndex() {
            // skips the empty entries of the block table
            do {
                index++;
            } while (index < blocks.length && blocks[index] == null);
        }
    }

    private static class SubblockIndexIterator implements Iterator<int[]> {
        SubblockIndexIterator(int[] length) {
            this.length = length;
            next = new int[length.length];
            cur = new int[length.length];
        }

        public boolean hasNext() {
            return !carry;
        }

        /**
         * Works like an odometer with axis 0 varying fastest: lengths {2,3} yield
         * (0,0),(1,0),(0,1),(1,1),(0,2),(1,2). The carry left over after the last axis wraps ends
         * the iteration. The same cur array is returned every call, so callers must not keep it.
         */
        public int[] next() {
            System.arraycopy(next, 0, cur, 0, next.length);
            carry = true;
            for (int i = 0; i < next.length; i++) {
                if (carry) {
                    if (next[i] < length[i] - 1) {
                        next[i]++;
                        carry = false;
                        break;
                    } else {
                        next[i] = 0;
                    }
                }
            }
            return cur;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        private int length[];
        boolean carry = false;
        int next[];
        int cur[];
    }



    private static long getFreeMemoryForDynamicChunking() {
        // Share of currently free heap given to the cache: 500 MB free yields 400 MB.
        double DYNAMIC_CHUNKING_PERCENTAGE = 0.8;// 0 <= DYNAMIC_CHUNKING_PERCENTAGE <= 1
        return (long) (Runtime.getRuntime().freeMemory() * DYNAMIC_CHUNKING_PERCENTAGE);
    }

    public interface BlockAccessCallback {
        void blockAccess(int index, ISBounds dataSourceRelativeBounds);
    }

    static Logger logger = Logger.getLogger("edu.lormedex.sdb.datasource.DynamicChunking");

    /*
            Class which represents that we are experiencing cache thrashing
         */
        public class CacheThrashingError extends Error {

    }

    BlockSizeSliceOptimization blockSizeSliceOptimization;
    BlockSizeAdaptiveOptimization blockSizeAdaptiveOptimization;
    BlockSizeAdaptiveOptimization.TypeOfIteration typeOfIteration;
}
