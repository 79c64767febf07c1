package edu.lormedex.sdb.datasource;

/**
 * Abstract class that compactly represents the notion of a DataSource with an
 * attached cache that manages block objects.
 */
public abstract class BlockCacheDataSource extends CacheDataSource
{
    /**
     * dimensionality of each block, specified in each component.
     * A component can be of lower dimensionality than the block.
     * Note, may need to make this a Dim object, which is
     * like an IndexSpaceID without coordinates
     */
    IndexSpaceID blockDimensions;

    /**
     * constructor from arguments.
     */
    public BlockCacheDataSource(String name, DataSource ds, ISBounds iterationSpace, IndexSpaceID blockDimensions)
    {
        // The blockDimensions reference is stored as given, so later changes to that object change
        // the block shape reported by this class.
        super(name, ds, iterationSpace);
        this.blockDimensions = blockDimensions;
    }

    /**
     * reactivates the DS with unchanged dimensionality.
     */
    public void activate()
    {
        super.activate();

        // A source that is not a PhysicalDataSource only triggers this message; activation still
        // goes ahead with it.
        if (!(theSource instanceof PhysicalDataSource))
        {
            System.out.println("Caching a non-Physical DataSource...hope that's okay!");
        }
    }

    /**
     * returns a default bounds Object (based only on the dim() API fcn from the IndexSpaceID Object)
     * the LOWER bound is in the "0" position, and the upper bound is "blockDimensions -1"; the
     * uppoer bound, like all bounds objects, is non-includive
     */
    public ISBounds getCacheBlockBounds()
    {
        // Only blockDimensions is used here, so the result does not depend on which blocks are
        // loaded or on the iteration space.
        return new ISBounds(blockDimensions);
    }

    /**
     * Returns the blockDimensions member
     */
    public IndexSpaceID getCacheBlockDimensions()
    {
        // This returns the stored reference, not a copy. Changing it changes getCacheBlockBounds()
        // and getCachePartitioning().
        return blockDimensions;
    }

    /**
     * Get a copy of the ISBounds describing the index space bounds of the Cache
     * block that "contains" the given point id from the source DataSource's index space.
     * This method will actually check to see if the block is in cache (and, if necessary,
     * load the cache block version).
     * @param id
     * @return an ISBounds Object describing the ISBounds of the cache block
     * (only the bounds, not the data)
     */
    public ISBounds getCacheBlockBounds(IndexSpaceID id)
    {
        // theCache must be a BlockCache here; any other cache type fails this cast with a
        // ClassCastException.
        return ((BlockCache) theCache).getCacheBlockBounds(id);
    }

    /**
     * Fills in the user-supplied ISBounds Object with a description of a cache block
     * that contains the given id from the sourceDataSource's index space.
     * This method will actually check to see if the block is in cache (and, if necessary,
     * load the cache block version)
     * Requires: pBounds has the same rank as the source's ISBounds.
     */
    public void getCacheBlockBounds(IndexSpaceID id, ISBounds pBounds)
    {
        ((BlockCache) theCache).getCacheBlockBounds(id, pBounds);
    }

    /**
     * Returns an estimate of the current cache memory usage in MB
     */
    public long getCacheMemoryUsage()
    {
        return ((BlockCache) theCache).getCacheMemoryUsage();
    }

    /**
     * Returns an approx. ISPartitioning of the cache blocks; this has been artificially
     * "truncated" at the borders of the source DataSource
     */
    ISPartitioning getCachePartitioning()
    {
        // This is built from blockDimensions and iterationSpace alone. It describes the configured
        // tiling, not the set of blocks currently in cache.
        return new RegularISPartitioning(blockDimensions, iterationSpace);
    }

    /**
     * Returns an iterator over the cache blocks that are currently
     * loaded in cache at this time
     */
    public ISBoundsIterator getCacheBlockBoundsIterator()
    {
        return ((BlockCache) theCache).getCacheBlockBoundsIterator();
    }

    /**
     * Initializes the given iterator (based on user query) over
     * the current cache blocks
     */
    public void getCacheBlockBoundsIterator(ISBoundsIterator iter)
    {
        ((BlockCache) theCache).getCacheBlockBoundsIterator(iter);
    }
}  // end class BlockCacheDataSource
