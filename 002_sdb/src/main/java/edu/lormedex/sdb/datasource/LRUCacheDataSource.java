package edu.lormedex.sdb.datasource;

/**
 * A ChunkedDataSource seen through an LRU cache of its chunks: reads are
 * served from the numBlocks most recently used chunks, and a miss loads the
 * chunk holding the requested point in place of the least recently used one.
 * Made by an XDDL &lt;lrucache dsName childname numblocks/&gt; element.
 */
public class LRUCacheDataSource extends BlockCacheDataSource {

    private ChunkedDataSource child;
    private int numBlocks;

    /**
     * @param name name of this data source
     * @param child the chunked source; its chunks are the cache blocks
     * @param numBlocks the number of chunks kept in the cache
     */
    public LRUCacheDataSource(String name, ChunkedDataSource child, int numBlocks) {
        super(name, child, child.getBounds(), child.getChunkDimensions());
        this.child = child;
        this.numBlocks = numBlocks;
    }

    /**
     * Activates the child and creates an empty cache.
     */
    public void activate() {
        super.activate();
        theCache = new LRUCache(theSource, iterationSpace, blockDimensions,
                                child.getAxisOrdering(), numBlocks);
    }

    public int getNumBlocks() {
        return numBlocks;
    }
}
