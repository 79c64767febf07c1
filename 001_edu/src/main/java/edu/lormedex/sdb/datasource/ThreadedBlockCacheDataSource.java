package edu.lormedex.sdb.datasource;

/**
 * A BlockCacheDataSource over a ThreadedBlockCache: two cache blocks, the second one filled by an
 * IO thread with the block that follows the one being read.
 */
public class ThreadedBlockCacheDataSource extends BlockCacheDataSource {

    AxisOrdering ordering;

    /**
     * @param name the name of the DataSource
     * @param ds the source DataSource
     * @param iterationSpace the address space of the resulting DataSource
     * @param blockDimensions the dimensions of the cache blocks
     * @param ordering the order in which blocks follow each other
     */
    public ThreadedBlockCacheDataSource(String name, DataSource ds, ISBounds iterationSpace,
                                        IndexSpaceID blockDimensions, AxisOrdering ordering) {
        super(name, ds, iterationSpace, blockDimensions);
        this.ordering = ordering;
    }

    public void activate() {
        super.activate();
        theCache = new ThreadedBlockCache(theSource, iterationSpace, blockDimensions, ordering);
    }

    /** Waits for the IO thread before the source is deactivated. */
    public void deactivate() { halt(); super.deactivate(); }

    /** Wait for any outstanding IO thread to die. */
    public void halt() {
        if (theCache != null)
            ((ThreadedBlockCache) theCache).waitOnIOThread();
    }
}
