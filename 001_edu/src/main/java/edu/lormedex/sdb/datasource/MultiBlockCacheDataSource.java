package edu.lormedex.sdb.datasource;

/**
 * A BlockCacheDataSource over a MultiBlockCache: an array of cacheArrayDimensions cache blocks,
 * filled on demand or ahead of time through a DSBlockStencil. CacheMaker sizes it for the walk of
 * an ObliquePlaneIterator, which prefetches the partitions its next planes will cross.
 */
public class MultiBlockCacheDataSource extends BlockCacheDataSource {

    IndexSpaceID cacheArrayDimensions;

    /**
     * @param name the name of the DataSource
     * @param ds the source DataSource
     * @param iterationSpace the address space of the resulting DataSource
     * @param blockDimensions the dimensions of each cache block
     * @param cacheArrayDimensions the number of cache blocks along each axis
     */
    public MultiBlockCacheDataSource(String name, DataSource ds, ISBounds iterationSpace,
                                     IndexSpaceID blockDimensions, IndexSpaceID cacheArrayDimensions) {
        super(name, ds, iterationSpace, blockDimensions);
        this.cacheArrayDimensions = cacheArrayDimensions;
    }

    /** The iteration space is the whole of the source's bounds. */
    public MultiBlockCacheDataSource(String name, DataSource ds,
                                     IndexSpaceID blockDimensions, IndexSpaceID cacheArrayDimensions) {
        this(name, ds, ds.getBounds(), blockDimensions, cacheArrayDimensions);
    }

    public void activate() {
        super.activate();
        theCache = new MultiBlockCache(theSource, iterationSpace, blockDimensions, cacheArrayDimensions);
    }

    /**
     * Adds the cache partition with coordinates partitionCoords to the stencil of the next
     * prefetch, unless it is outside the partitioning, already cached or already pending.
     * @return true if the partition was added
     */
    public boolean addToStencil(DSBlockStencil stencil, IndexSpaceID partitionCoords) {
        checkActivated();
        return ((MultiBlockCache) theCache).addToStencil(stencil, partitionCoords);
    }

    /** Reads the partitions of the stencil into the cache; safe to call from another thread. */
    public void prefetch(DSBlockStencil stencil) {
        checkActivated();
        ((MultiBlockCache) theCache).prefetch(stencil);
    }
}
