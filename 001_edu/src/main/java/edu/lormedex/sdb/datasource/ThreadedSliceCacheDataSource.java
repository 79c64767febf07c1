package edu.lormedex.sdb.datasource;

/**
 * A BlockCacheDataSource over a ThreadedSliceCache: two slabs cut along sliceAxis, the second one
 * filled by an IO thread with the slab that follows the one being read.
 */
public class ThreadedSliceCacheDataSource extends BlockCacheDataSource {

    int sliceAxis;

    /**
     * @param name the name of the DataSource
     * @param ds the source DataSource
     * @param iterationSpace the address space of the resulting DataSource
     * @param sliceAxis the axis along which the space is cut into slabs
     * @param blockDimensions the dimensions of a slab
     */
    public ThreadedSliceCacheDataSource(String name, DataSource ds, ISBounds iterationSpace,
                                        int sliceAxis, IndexSpaceID blockDimensions) {
        super(name, ds, iterationSpace, blockDimensions);
        this.sliceAxis = sliceAxis;
    }

    public void activate() {
        super.activate();
        theCache = new ThreadedSliceCache(theSource, sliceAxis, blockDimensions, iterationSpace,
                theSource.getAxisOrdering());
    }

    /** Waits for the IO thread before the source is deactivated. */
    public void deactivate() { halt(); super.deactivate(); }

    /** Wait for any outstanding IO thread to die. */
    public void halt() {
        if (theCache != null)
            ((ThreadedSliceCache) theCache).waitOnIOThread();
    }
}
