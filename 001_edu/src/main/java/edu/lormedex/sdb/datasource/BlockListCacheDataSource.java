package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.InternalFaultError;

/**
 * a CacheDatasource specialized for use with a Cache that has a List of Cache pages
 */
public class BlockListCacheDataSource extends CacheDataSource
{
    /**
     * our cache's blockSize member will be this
     */
    private ISBounds cacheBlockSize;
    /**
     * our cache's numCacheBlocks will be this
     */
    private int numCacheBlocks;

    /**
     * constructor from arguments.
     */
    public BlockListCacheDataSource(String name, DataSource ds, ISBounds iterationSpace,ISBounds cacheBlockSize,int numCacheBlocks)
    {
	// This stores the reference; BlockListCache copies it when the cache is built in activate().
	super(name, ds, iterationSpace);
	this.cacheBlockSize = cacheBlockSize;
	this.numCacheBlocks = numCacheBlocks;
    }

    /**
     * reactivates the DS with unchanged dimensionality.
     */
    public void activate()
    {
	super.activate();

	// Each activate() builds a fresh BlockListCache with empty pages, replacing any earlier one.
	// setIterator() relies on this cache existing, so call it after activate().
	if (theSource instanceof PhysicalDataSource)
	{
	    theCache = new BlockListCache((PhysicalDataSource) theSource,numCacheBlocks,cacheBlockSize);
	}
	else
	{
	    new InternalFaultError(1,"BlockListCacheDataSource only support PhysicalDataSource");
	}
    }

    /**
     * define iterator to the query cache
     */
    public void setIterator(RandomBlockIterator iter)
    {
	((BlockListCache)theCache).setIterator(iter);
    }
    

}
