package edu.lormedex.sdb.datasource;

public class ThreadedStencilCacheDataSource extends BlockCacheDataSource 
{
	public ThreadedStencilCacheDataSource(final String dataSourceName, final DataSource source, final DSPartitionedStencil stencil)
	{
	// Cache blocks take the stencil's partition dimensions over the source's whole bounds.
	super(dataSourceName, source, source.getBounds(), stencil.getPartitionDimensions());
	this.stencil = stencil;
	}

	/**
	 * Active the data source. The data source may be accessed only between calls to
	 * <CODE>activate()</CODE> and {@link #deactivate()}.
	 */
	@Override
	public void activate()
	{
	super.activate();
	// The cache is built after the base activation. theSource must be a PhysicalDataSource, or the
	// cast throws ClassCastException.
	theCache = new ThreadedStencilCache(theSource, stencil, ((PhysicalDataSource) theSource).getAxisOrdering());
	}

	/**
	 * Deactivate the data source.
	 * Data sources logically extend other data sources.
	 * They act as a transformation on some underlying data source and
	 * have their own name space and index set.
	 * <P>
	 */
	@Override
	public void deactivate() { this.halt(); super.deactivate(); }


/** Wait for any outstanding IO threads to die */
	public void halt() {
	// deactivate() calls this first so no IO thread is loading when the base class deactivates.
	// Before activate() there is no cache and nothing to wait for.
	if(this.theCache != null)
    ((ThreadedBlockCache)theCache).waitOnIOThread();
	}



//******************************************************************
//***********   Data Fields *****************************************
//******************************************************************
DSPartitionedStencil stencil;


//******************************************************************
//***********   Static Methods *****************************************
//******************************************************************

	/**
	* Unit test. 
	*/
    public static void main(final String[] args)
    {
        System.out.println("\n******************************\n" +
                           "***ThreadedStencilCacheDataSource Tests***\n" +
                           "******************************");
	}

 }
