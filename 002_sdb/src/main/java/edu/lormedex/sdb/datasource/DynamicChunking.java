/*
 * Presents another DataSource's cells through an in-memory cache of fixed-size blocks, so each
 * read is served from a resident block or triggers one block load from the wrapped source. Callers
 * set the block dimensions and a memory budget, then activate, which sizes a page table indexed by
 * each block's linear offset and the most blocks the budget allows. Every read, single cell or
 * region, goes through accessBlock, which looks the block up, loads it on a miss, and keeps a
 * circular LRU list whose tail is reused once the budget is full. Region copies are first cut
 * along block boundaries so each piece comes from one block.
 */
package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.SDBError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Serves the data of another DataSource through an in-memory cache of fixed-size
 * blocks. Blocks are loaded on demand and, once the memory limit is reached,
 * the least recently used block is replaced.
 *
 * @see AxisOrdering
 */
public class DynamicChunking extends DataSource {

    /**
     * Constructor.
     *
     * @param dataSource is the DataSource whose cells are cached in blocks
     */
    public DynamicChunking(DataSource dataSource) {
        // Name, record layout and bounds come from the wrapped source, so this object reports the
        // same index space as the data it caches.
        super(dataSource.getName(), dataSource.getRecordDescriptor(), dataSource.getBounds());
        this.dataSource = dataSource;
        blockOrdering = new AxisOrdering(dataSource.dim());
        // The header is a sentinel Block with no data; pointing both links at itself makes an
        // empty circular list, so remove and addFirst need no null checks.
        lruListHeader = new Block(null, 0);
        lruListHeader.next = lruListHeader;
        lruListHeader.previous = lruListHeader;
    }

    /**
     * Get the DataSource that this DynamicChunking uses to get data.
     *
     * @return DataSource
     */
    public DataSource getDataSource() {
        return dataSource;
    }

    public void setMemory(long memory) {
        // The request is capped at 80% of the heap free at this moment; e.g. with 500 MB free, a 1
        // GB request becomes 400 MB.
        long freeMem = (long) (Runtime.getRuntime().freeMemory() * 0.80);
        if (freeMem < memory) {
            memory = freeMem;
        }
        this.memory = memory;
    }

    public long getMemory() {
        return memory;
    }

    /**
     * Set block dimensions by number of cells in each dimension.
     *
     * @param dimensions is the dimensions of the block
     */
    public void setBlockDimensions(IndexSpaceID dimensions) {
        blockDimensions = dimensions;
    }

    public IndexSpaceID getBlockDimensions() {
        return blockDimensions;
    }

    public String getStatistics() {
        return "page hit=" + blockHit
                + " page load=" + memoryBlockCount
                + " page replace=" + blockReplace
                + "\nreads until block fault = " + readsUntilBlockFault.toString();
    }

    /**
     * Activate the data source so that it creates blocks. And required page map.
     */
    public void activate() {
        // A second call does nothing; the budget and block dimensions must be set before the first
        // call, because both feed the sizing below.
        if (super.isActivated())
            return;

        super.activate();
        dataSource.activate();
        // A zero budget, including the reset left by deactivate, or a source that failed to
        // activate leaves this object deactivated.
        if (memory != 0 && dataSource.isActivated()) {
            IndexSpaceID dataSourceDimensionsInPages = dataSource.getBounds().getDimensions().setDimensionsInUnits(blockDimensions);
            axisWeightsForDataSourceDimensionsInBlocks = blockOrdering.makeAxisWeights(dataSourceDimensionsInPages);
            // Bytes per block are the byte size of one datum, read at the source's lower corner,
            // times the number of cells in one full block.
            int pageSize = dataSource.datum(dataSource.getBounds().getLower()).byteSize() * (int) blockDimensions.volume();
            int dataSourceBlockCount = (int) dataSourceDimensionsInPages.volume();
            // The page table costs REFERENCE_SIZE bytes per block of the source, and each resident
            // block costs its data plus BLOCK_PAYLOAD. E.g. memory 1,000,000, 100 source blocks
            // and 512-byte pages give (1,000,000 - 400) / (512 + 780) = 773 blocks.
            maxMemoryBlockCount = (int) ((memory - (long) dataSourceBlockCount * REFERENCE_SIZE) / (pageSize + BLOCK_PAYLOAD));
            // If the page table alone uses up the budget, the count is zero or negative and
            // activation is undone.
            if (maxMemoryBlockCount <= 0) {
                logger.warning("Not enough memory: " + memory
                    + " memory required for page table is " + (long) dataSourceBlockCount * REFERENCE_SIZE);
                deactivate();
                return;
            }
            logger.info("Cache memory is " + memory
                   + "\nPage table is " + ((long) dataSourceBlockCount * REFERENCE_SIZE) * 100 / memory
                   + " % of total cache memory");
            // One slot per block of the source; a slot is null unless that block is currently
            // resident.
            blocks = new Block[dataSourceBlockCount];
            readsUntilBlockFault = new ArrayList<Integer>(maxMemoryBlockCount);
            isActivated = true;
        } else {
            deactivate();
        }
    }

    /**
     * Deactivate block source. Release all blocks and reset all counters.
     */
    public void deactivate() {
        // Everything returns to the pre-activation state, including memory, so setMemory must be
        // called again before a new activate can succeed.
        super.deactivate();
        blockReplace = 0;
        blockHit = 0;
        memoryBlockCount = 0;
        currentBlockIndex = -1;
        memory = 0;
        // Resetting the sentinel's links and dropping the page table releases all cached blocks at
        // once.
        lruListHeader.next = lruListHeader;
        lruListHeader.previous = lruListHeader;
        blocks = null;
    }

    /**
     * Unlinks a block from the LRU list; the block's own next and previous are left stale until
     * addFirst rewrites them.
     */
    void remove(Block page) {
            page.previous.next = page.next;
            page.next.previous = page.previous;
    }

    /**
     * Inserts the block right after the sentinel, at the most recently used end; the tail
     * (lruListHeader.previous) is the block replaceLRUBlock reuses.
     */
    void addFirst(Block page) {
            page.next = lruListHeader.next;
            page.previous = lruListHeader;
            lruListHeader.next.previous = page;
            lruListHeader.next = page;
    }

    /**
     * Given blockIdentifier of the page determine the bounds of the subblock that
     * completely includes the page.
     *
     * @param pageIdentifier is the page id
     * @return bound block that includes the page
     */
    protected ISBounds pageToRead(IndexSpaceID pageIdentifier) {
        int[] pageId = pageIdentifier.refCoords();
        int[] pageDim = blockDimensions.refCoords();
        ISBounds pageBounds = new ISBounds(blockDimensions);
        int[] lower = pageBounds.getLowerArray();
        int[] upper = pageBounds.getUpperArray();
        int[] dataSourceUpper = dataSource.getBounds().getUpperArray();

        for (int i = 0; i < lower.length; i++) {
            // Block coordinates are scaled to cell coordinates counted from zero, and the last
            // block on each axis is clipped to the source's upper bound; e.g. block size 10, block
            // id 3 and source upper 34 give [30, 34] instead of [30, 39].
            lower[i] = pageId[i] * pageDim[i];
            upper[i] = lower[i] + pageDim[i] - 1;
            if (upper[i] > dataSourceUpper[i]) {
                upper[i] = dataSourceUpper[i];
            }
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("\npageId=" + pageIdentifier
                    + " pageBounds=" + pageBounds);
        }

        return pageBounds;
    }

    /**
     * Return number of blocks that will be created to fill memory.
     *
     * @return maximum block count
     */
    public int getMaxMemoryBlockCount() {
        return maxMemoryBlockCount;
    }

    /**
     * Get the Datum at the identified location from the cached block that
     * contains it, loading the block if it is not in memory.
     *
     * @param datum receives the value
     * @param dataId identifier of the wanted location.
     */
    public void datum(Datum datum, IndexSpaceID dataId) {
        checkActivated();
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("\ndataId=" + dataId);
        }
        // accessBlock makes the block resident and most recently used; the cell's position inside
        // it is its coordinate modulo the block dimensions, e.g. cell 27 in 10-wide blocks is
        // local cell 7.
        Block page = accessBlock(dataId);
        IndexSpaceID id = new IntegerIndexSpaceID(dataId).mod(blockDimensions);
        page.data.datum(datum, id);
        // The read is counted against the entry for the most recent block load, so each entry
        // holds the reads served between one load and the next.
        readsUntilBlockFault.set(currentBlockIndex, readsUntilBlockFault.get(currentBlockIndex) + 1);

    }

    public void datum(Datum value, IndexSpaceID dataId, FieldIDMapper mapper) {
        assert (false);
    }

    public void subblock(DataBlock dstBlock, ISBounds dstBounds, ISBounds srcBounds) {
        checkActivated();

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("============== copy src: " + srcBounds + "to dst: " + dstBounds);
        }

        // Source and destination regions must have equal extents; otherwise a warning is logged,
        // an SDBError is constructed and nothing is copied.
        if (!dstBounds.getDimensions().equals(srcBounds.getDimensions())) {
            String message = "dstBounds dimensions " + dstBounds.getDimensions()
                    + " different than srcBounds dimensions " + srcBounds.getDimensions();
            logger.warning(message);
            new SDBError(0, message);
            return;
        }

        // For each axis these are the cut points where the source region crosses block boundaries,
        // plus one past its end; the destination gets the same cuts shifted to its own origin.
        ArrayList<Integer>[] srcStart = subblocksStart(srcBounds);
        ArrayList<Integer>[] dstStart = translateSubblockStart(srcStart, srcBounds.getLower(), dstBounds.getLower());

        // Each list of k+1 cut points defines k pieces, so lengths holds the piece count per axis.
        int[] lengths = new int[srcBounds.dim()];
        for (int i = 0; i < lengths.length; i++) {
            lengths[i] = srcStart[i].size() - 1;
        }
        Iterator it = new SubblockIndexIterator(lengths);
        // Two bounds objects are reused for every piece, because convertBlockStartIndex overwrites
        // them on each step.
        ISBounds srcSubblockBounds = new ISBounds(new IntegerIndexSpaceID(srcBounds.getLower(), 0), new IntegerIndexSpaceID(srcBounds.getLower(), 0));
        ISBounds dstSubblockBounds = new ISBounds(srcSubblockBounds);
        while (it.hasNext()) {
            int[] startIndex = (int[]) it.next();
            // The same piece index picks matching pieces in source and destination, which have
            // equal sizes because the two cut lists differ only by a constant shift.
            convertBlockStartIndex(startIndex, srcSubblockBounds, srcStart);
            convertBlockStartIndex(startIndex, dstSubblockBounds, dstStart);
            // copy subblock src to dst
            copySubblock(dstBlock, dstSubblockBounds, srcSubblockBounds);
        }

    }

    public void subblock(DataBlock theBlock, ISBounds dstBounds, ISBounds srcBounds, FieldIDMapper mapper) {
        // Only the identity mapping is handled, and it is handled by the plain copy.
        if (mapper == null || mapper.isIdentityMapper()) {
            subblock(theBlock, dstBounds, srcBounds);
        } else {
            assert (false); // the functionality is not implemented yet
        }
    }

    public Iterator getIterator() {
        // Yields the cell bounds of each resident block; it walks the page table, so the cache
        // must be active.
        return new BlockBoundsIterator();
    }

    private ArrayList<Integer>[] subblocksStart(ISBounds srcBounds) {
        // For each axis, lists lower, then every block boundary above it up to upper, then upper +
        // 1. E.g. lower 5, upper 24 and block size 10 give [5, 10, 20, 25], which means pieces
        // 5-9, 10-19 and 20-24.
        ArrayList<Integer>[] srcStart = new ArrayList[srcBounds.dim()];
        IndexSpaceID lower = srcBounds.getLower();
        IndexSpaceID upper = srcBounds.getUpper();
        IndexSpaceID lowerPage = new IntegerIndexSpaceID(lower).divide(blockDimensions);
        for (int i = 0; i < srcStart.length; i++) {
            srcStart[i] = new ArrayList<Integer>();
           srcStart[i].add(lower.getCoord(i));
           // Starting at the boundary after lower's own block avoids a duplicate cut when lower
           // already sits on a boundary; e.g. lower 10 gives [10, 20, ...].
           for (int newStart = (lowerPage.getCoord(i) + 1) * blockDimensions.getCoord(i);
                newStart <= upper.getCoord(i);
                newStart += blockDimensions.getCoord(i)) {
               srcStart[i].add(newStart);
           }
           srcStart[i].add(upper.getCoord(i) + 1);
        }
        return srcStart;
    }

    private ArrayList<Integer>[] translateSubblockStart(ArrayList<Integer>[] srcStart, IndexSpaceID srcLower, IndexSpaceID dstLower) {
        ArrayList<Integer>[] dstStart = new ArrayList[srcStart.length];
        for (int i = 0; i < srcStart.length; i++) {
            dstStart[i] = new ArrayList<Integer>();
            Iterator it = srcStart[i].iterator();
            while (it.hasNext()) {
                int val = (Integer) it.next();
                // Shifting by dstLower - srcLower maps each source cut to the matching destination
                // cut; e.g. source cuts [5, 10, 20, 25] with source lower 5 and destination lower
                // 0 become [0, 5, 15, 20].
                val -= srcLower.getCoord(i);
                val += dstLower.getCoord(i);
                dstStart[i].add(val);
            }
        }
        return dstStart;
    }

    private static void convertBlockStartIndex(int[] blockStartIndex, ISBounds block, ArrayList[] startSubblocks) {
        for (int i = 0; i < block.dim(); i++) {
            // Piece k on axis i runs from cut k to one before cut k+1.
            block.setLower(i, (Integer) startSubblocks[i].get(blockStartIndex[i]));
            block.setUpper(i, (Integer) startSubblocks[i].get(blockStartIndex[i] + 1) - 1);
        }
    }

    private void copySubblock(DataBlock dstBlock, ISBounds dstSubblockBounds, ISBounds srcSubblockBounds) {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("copy src: " + srcSubblockBounds + "to dst: " + dstSubblockBounds);
        }

        IndexSpaceID lower
                = srcSubblockBounds.copyLower();
        IndexSpaceID upper = srcSubblockBounds.copyUpper();

        // The whole piece lies in one block, so its lower corner locates the block, and both
        // corners reduced modulo the block size give the area to copy from it.
        Block page = accessBlock(lower);
        lower.mod(blockDimensions);
        upper.mod(blockDimensions);
        page.data.subblock(dstBlock, dstSubblockBounds, new ISBounds(lower, upper));
        // Every cell of the piece counts as a read for the current load entry.
        readsUntilBlockFault.set(currentBlockIndex, readsUntilBlockFault.get(currentBlockIndex) + dstSubblockBounds.volume());
    }

    private Block accessBlock(IndexSpaceID datumId) {
        // Block coordinates are cell coordinates divided by the block dimensions, then flattened
        // to a page-table slot with the weights built in activate.
        IndexSpaceID pageId
                = new IntegerIndexSpaceID(datumId).divide(blockDimensions);
        int pageIndex = (int) AxisOrdering.computeOffset(pageId, axisWeightsForDataSourceDimensionsInBlocks);
        Block page = blocks[pageIndex];
        if (page == null) {
            // On a miss, a new block is allocated while fewer than maxMemoryBlockCount exist;
            // otherwise the least recently used block is reused.
            ISBounds pageToRead = pageToRead(pageId);
            page = (memoryBlockCount < maxMemoryBlockCount
                    ? createLRUBlock(pageIndex, pageToRead)
                    : replaceLRUBlock(pageIndex, pageToRead));
            // Each load opens a new read counter and moves currentBlockIndex to it, so the list
            // grows by one entry per load.
            readsUntilBlockFault.add(0);
            currentBlockIndex++;
        } else {
            // A hit only moves the block to the front of the LRU list.
            blockHit++;
            remove(page);
            addFirst(page);
        }
        return page;
    }

    private Block createLRUBlock(int pageIndex, ISBounds pageToRead) {
        // The buffer is sized for a full block, but the read into it starts at the buffer's origin
        // and covers only pageToRead, which is smaller for blocks clipped at the source's upper
        // edge.
        Block page = blocks[pageIndex] = new Block(dataSource.createDataBlock(new ISBounds(blockDimensions)), pageIndex);
        dataSource.subblock(page.data, new ISBounds(pageToRead.getDimensions()), pageToRead);
        blockNumber++;
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("page number " + blockNumber + ": create for subblock=" + pageToRead);
        }
        addFirst(page);
        memoryBlockCount++;
        // At FINEST level, every tenth load forces a garbage collection and logs how much free
        // heap was used since the previous measurement.
        if (logger.isLoggable(Level.FINEST)) {
            if (memoryBlockCount % 10 == 0) {
                Runtime.getRuntime().gc();
                long newMemory = Runtime.getRuntime().freeMemory();
                logger.finest("\nmemoryPageCount=" + memoryBlockCount
                                  + "\nfreeMemoryDifference=" + (freeMemory - newMemory)
                );
                freeMemory = newMemory;
            }
        }
        return page;
    }

    private Block replaceLRUBlock(int pageIndex, ISBounds pageToRead) {
        // The list tail is the least recently used block; its old slot is cleared before the new
        // slot is set, so no two slots point to one buffer.
        Block pageToReplace = lruListHeader.previous;
        blocks[pageToReplace.index] = null;
        blocks[pageIndex] = pageToReplace;
        pageToReplace.index = pageIndex;

        remove(pageToReplace);
        addFirst(pageToReplace);
        // The existing buffer is refilled in place; no new DataBlock is allocated.
        dataSource.subblock(pageToReplace.data, new ISBounds(pageToRead.getDimensions()), pageToRead);
        blockNumber++;
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("page number " + blockNumber + ": replace with subblock=" + pageToRead);
        }
        blockReplace++;
        if (logger.isLoggable(Level.FINEST)) {
            if (blockReplace % 1000 == 0) {
                logger.finest("\npageReplace=" + blockReplace);
            }
        }
        return pageToReplace;
    }

    private class BlockBoundsIterator implements Iterator {

        /**
         * Advances from -1 to the first non-null slot, so hasNext is correct before the first call
         * to next.
         */
        BlockBoundsIterator() {
            incrementIndex();
        }

        public boolean hasNext() {
            return index < blocks.length;
        }

        public Object next() {
            int[] pageCoords = new int[axisWeightsForDataSourceDimensionsInBlocks.length];
            // The slot index is turned back into block coordinates with the same weights that
            // built it, then expanded to cell bounds by pageToRead.
            blocks[index].data.getAxisOrdering().computeCoords(index, pageCoords, axisWeightsForDataSourceDimensionsInBlocks);
            IndexSpaceID pageId = new IntegerIndexSpaceID(pageCoords);
            ISBounds bounds = pageToRead(pageId);
            incrementIndex();
            return bounds;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        private void incrementIndex() {
            // Skips empty slots and stops at blocks.length when no resident block is left.
            do {
                index++;
            } while (index < blocks.length && blocks[index] == null);
        }

        private int index = -1;
    }

    private static class SubblockIndexIterator implements Iterator {

        /**
         * Counts through every combination of piece indices like an odometer, with axis 0 changing
         * fastest; e.g. lengths {2, 3} yield (0,0), (1,0), (0,1), (1,1), (0,2), (1,2).
         */
        SubblockIndexIterator(int[] length) {
            this.length = length;
            next = new int[length.length];
            cur = new int[length.length];
        }

        public boolean hasNext() {
            return ! carry;
        }

        public Object next() {

            // The same array is returned on every call and overwritten by the next one, so callers
            // must use it before advancing.
            System.arraycopy(next, 0, cur, 0, next.length);
            // next is advanced one step; carry stays true only when every digit wrapped back to
            // zero, which happens after the last combination and ends the iteration.
            carry = true;
            for (int i = 0; i < next.length; i++) {
                if (carry) {
                    if (next[i] == length[i] - 1) {
                        next[i] = 0;
                    } else {
                        next[i]++;
                        carry = false;
                        break;
                    }
                }
            }
            return cur;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        private int[] length;
        int[] next;
        int[] cur;
        boolean carry = false;
    }

    static class Block {

        /**
         * A node of the LRU list that pairs a cached buffer with the page-table slot that points
         * to it.
         */
        Block(DataBlock dataBlock, int pageIndex) {
            data = dataBlock;
            index = pageIndex;
        }

        DataBlock data;

        /**
         * The slot in blocks that currently points to this node; it changes when the node is
         * reused.
         */
        int index;

        Block next;

        Block previous;

    }

    private DataSource dataSource;

    private AxisOrdering blockOrdering;

    private Block lruListHeader;

    private long memory;

    private IndexSpaceID blockDimensions;

    /**
     * Hits and replacements since the last deactivate, as reported by getStatistics.
     */
    private int blockHit;

    private int blockReplace;

    /**
     * The limit on resident blocks, fixed at activation from the budget.
     */
    private int maxMemoryBlockCount;

    /**
     * Blocks allocated so far; once it reaches maxMemoryBlockCount, loads reuse old blocks.
     */
    private int memoryBlockCount;

    /**
     * Counts every load, new or reused, and is used only in log messages.
     */
    private int blockNumber;

    private Block[] blocks;

    /**
     * Weights that turn block coordinates into a page-table slot, computed in activate from the
     * source's size in blocks.
     */
    private long[] axisWeightsForDataSourceDimensionsInBlocks;

    /**
     * One entry per block load, counting the cells read until the next load.
     */
    private ArrayList<Integer> readsUntilBlockFault;

    /**
     * Position in readsUntilBlockFault of the most recent load, or -1 before any load.
     */
    private int currentBlockIndex = -1;

    /**
     * Free heap at the last FINEST measurement, used only for the logged difference.
     */
    private long freeMemory;

    /**
     * Bytes charged to the budget for each page-table slot.
     */
    private static final int REFERENCE_SIZE = 4;

    /**
     * Fixed bytes charged to the budget for each resident block, on top of its data.
     */
    private static final int BLOCK_PAYLOAD = 780;

    /* control debugging. */
    static Logger logger = Logger.getLogger("edu.lormedex.sdb.datasource.DynamicChunking");

}
