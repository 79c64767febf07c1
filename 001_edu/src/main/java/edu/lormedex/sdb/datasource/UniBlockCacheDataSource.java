/*
 * Serves a source DataSource's points through a UniBlockCache that holds blocks of the given
 * dimensions over an iteration space. The constructors only hand the source, space and block size
 * to the superclass. activate must run first, because it builds the cache from the source's axis
 * ordering. getCacheBlockReference and nextCacheBlock both cast the cache that activate installed:
 * the first returns the block currently held, and the second loads the block for given source
 * bounds. main checks reads against expected values from one 64-record binary file, viewed once as
 * 64 points in a line and once as an 8 by 8 grid.
 */
package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.AttributeDescriptor;
import edu.lormedex.sdb.common.RecordDescriptor;

import java.nio.ByteOrder;

public class UniBlockCacheDataSource extends BlockCacheDataSource {
    /** Create a UniBlock Cache Data Source over a given iteration space.
     *
     * @param name is the name of the DataSource
     * @param ds is the source DataSource
     * @param iterationSpace is the address space of the resulting DataSource
     * @param blockDimensions is the dimensions of the UniBlocks.
     */
    public UniBlockCacheDataSource(String name, DataSource ds, ISBounds iterationSpace, IndexSpaceID blockDimensions) {
        super(name, ds, iterationSpace, blockDimensions);
    }
    
    /** Create a UniBlock Cache Data Source for the the underlying DataSource.
     *
     * @param name is the name of the DataSource
     * @param ds is the source DataSource, and the domain of the resulting DataSource
     * @param blockDimensions is the dimensions of the UniBlocks.
     */
    public UniBlockCacheDataSource(String name, DataSource ds, IndexSpaceID blockDimensions) {
        // The iteration space is the source's own bounds, so the cached view covers exactly the
        // source's points.
        super(name, ds, ds.getBounds(), blockDimensions);
    }
    
    /**
     * Valid only after activate has put a UniBlockCache in theCache, since the cast depends on it.
     */
    public CacheDataBlock getCacheBlockReference() { 
	  return ((UniBlockCache)theCache).getCacheDataBlockReference();
    }


    /**
     * Prints an entry line and an exit line around the load, so every call writes two lines to
     * standard output.
     */
    public void nextCacheBlock(ISBounds cacheSrcBounds) { 
	  System.out.println("Entering nextCacheBlock of UniBlockCacheDataSource ");
	  ((UniBlockCache)theCache).loadCacheBlock(cacheSrcBounds);
	  System.out.println("Leaving nextCacheBlock of UniBlockCacheDataSource ");
    }
    
    @Override
    public void activate() { 
        // The superclass activation runs first, and the cache built on the next line replaces
        // whatever theCache then holds.
        super.activate();
        
	// The source must be a PhysicalDataSource, because its axis ordering is reached through a
	// cast; any other source type fails here with ClassCastException.
	theCache = new UniBlockCache(theSource, iterationSpace, blockDimensions, ((PhysicalDataSource) theSource).getAxisOrdering());
    }
    
    public static void main(String args[])
    {
	System.out.println("\n******************************\n" +
			   "***UniBlockCacheDataSource Tests***\n"+
			   "******************************");
				

	
	// Four attributes per record, matching the four values in each expected result below.
	AttributeDescriptor[] attrDescriptors = {
		new AttributeDescriptor(8,"Carbon"),
		    new AttributeDescriptor(8,"Nitrogen"),
		    new AttributeDescriptor(8,"Oxygen"),
		    new AttributeDescriptor(8,"Bogosity")
	};

	RecordDescriptor recordDesc = new RecordDescriptor(attrDescriptors);

	System.out.println("\n\n***One Dimensional Test***\n");
	AxisOrdering ordering = new AxisOrdering(1);
	// 64 points, 0 to 63, cut into blocks of 8: points 0 to 7 fall in the first block, 8 in the
	// second, 16 in the third, 54 in the seventh and 62 in the eighth.
	ISBounds bounds = new ISBounds(new IntegerIndexSpaceID(0), new IntegerIndexSpaceID(63));
	IndexSpaceID blockSizes = new IntegerIndexSpaceID(8);
	BinaryFileDataSource ds1;
	UniBlockCacheDataSource cds; 

	ds1 = new PointOrderBFDS("foo", recordDesc, bounds, ordering, 
		"testdata/file.6.4.bin", 
		ByteOrder.BIG_ENDIAN);
	cds   = new UniBlockCacheDataSource("bar", ds1,blockSizes);
	cds.activate();
	
	// The expected values follow 100 plus n for point n. Reading 0 twice, then 7 and 8, checks a
	// repeat read, both ends of the first block, and the step into the second block.
	System.out.println("ds1.datum(<0>) should be {100.1, 100.2, 100.3, 100.4}-->" + 
		cds.datum(new IntegerIndexSpaceID(0)));
	System.out.println("ds1.datum(<0>) should be {100.1, 100.2, 100.3, 100.4}-->" + 
		cds.datum(new IntegerIndexSpaceID(0)));
	System.out.println("ds1.datum(<7>) should be {107.1, 107.2, 107.3, 107.4}-->" + 
		cds.datum(new IntegerIndexSpaceID(7)));
	System.out.println("ds1.datum(<8>) should be {108.1, 108.2, 108.3, 108.4}-->" + 
		cds.datum(new IntegerIndexSpaceID(8)));
	System.out.println("ds1.datum(<16>) should be {116.1, 116.2, 116.3, 116.4}-->" + 
		cds.datum(new IntegerIndexSpaceID(16)));
	System.out.println("ds1.datum(<62>) should be {162.1,162.2,162.3,162.4}-->" + 
		cds.datum(new IntegerIndexSpaceID(62)));
	System.out.println("ds1.datum(<54>) should be {154.1,154.2,154.3,154.4}-->" + 
		cds.datum(new IntegerIndexSpaceID(54)));
	System.out.println();
	System.out.println("       Round Two");
	// Round two repeats the same reads after later blocks have been requested, so the first block
	// is visited again.
	System.out.println("ds1.datum(<0>) should be {100.1, 100.2, 100.3, 100.4}-->" + 
		cds.datum(new IntegerIndexSpaceID(0)));
	System.out.println("ds1.datum(<0>) should be {100.1, 100.2, 100.3, 100.4}-->" + 
		cds.datum(new IntegerIndexSpaceID(0)));
	System.out.println("ds1.datum(<7>) should be {107.1, 107.2, 107.3, 107.4}-->" + 
		cds.datum(new IntegerIndexSpaceID(7)));
	System.out.println("ds1.datum(<8>) should be {108.1, 108.2, 108.3, 108.4}-->" + 
		cds.datum(new IntegerIndexSpaceID(8)));
	System.out.println("ds1.datum(<16>) should be {116.1, 116.2, 116.3, 116.4}-->" + 
		cds.datum(new IntegerIndexSpaceID(16)));
	System.out.println("ds1.datum(<62>) should be {162.1,162.2,162.3,162.4}-->" + 
		cds.datum(new IntegerIndexSpaceID(62)));
	System.out.println("ds1.datum(<54>) should be {154.1,154.2,154.3,154.4}-->" + 
		cds.datum(new IntegerIndexSpaceID(54)));
	System.out.println();
	
	
	System.out.println("Two Dimensional Tests");
	ordering = new AxisOrdering(2);
	// The same file as an 8 by 8 grid with 4 by 4 blocks, giving four blocks. Point (r,c) holds
	// record 8r+c, so (7,6) is record 62 and (3,0) is record 24.
	bounds = new ISBounds(new IntegerIndexSpaceID(0,0), new IntegerIndexSpaceID(7,7));
	blockSizes = new IntegerIndexSpaceID(4,4);
	ds1 = new PointOrderBFDS("foo", recordDesc, bounds, ordering, 
		"testdata/file.6.4.bin", 
		ByteOrder.BIG_ENDIAN);
	cds   = new UniBlockCacheDataSource("bar", ds1,blockSizes);
	cds.activate();
	
	System.out.println("ds1.datum(<0,0>) should be {100.1, 100.2, 100.3, 100.4}-->" + 
		cds.datum(new IntegerIndexSpaceID(0,0)));
	System.out.println("ds1.datum(<0,0>) should be {100.1, 100.2, 100.3, 100.4}-->" + 
		cds.datum(new IntegerIndexSpaceID(0,0)));
	// (0,3) and (0,4) straddle the column boundary between the two upper blocks, and (3,0) and
	// (4,0) below straddle the row boundary.
	System.out.println("ds1.datum(<0,3>) should be {103.1, 103.2, 103.3, 103.4}-->" + 
		cds.datum(new IntegerIndexSpaceID(0,3)));
	System.out.println("ds1.datum(<0,4>) should be {104.1, 104.2, 104.3, 104.4}-->" + 
		cds.datum(new IntegerIndexSpaceID(0,4)));
	System.out.println("ds1.datum(<0,7>) should be {107.1, 107.2, 107.3, 107.4}-->" + 
		cds.datum(new IntegerIndexSpaceID(0,7)));
	System.out.println("ds1.datum(<1,0>) should be {108.1, 108.2, 108.3, 108.4}-->" + 
		cds.datum(new IntegerIndexSpaceID(1,0)));
	System.out.println("ds1.datum(<2,0>) should be {116.1, 116.2, 116.3, 116.4}-->" + 
		cds.datum(new IntegerIndexSpaceID(2,0)));
	System.out.println("ds1.datum(<3,0>) should be {124.1, 124.2, 124.3, 124.4}-->" + 
		cds.datum(new IntegerIndexSpaceID(3,0)));
	System.out.println("ds1.datum(<4,0>) should be {132.1, 132.2, 132.3, 132.4}-->" + 
		cds.datum(new IntegerIndexSpaceID(4,0)));
	System.out.println("ds1.datum(<7,6>) should be {162.1,162.2,162.3,162.4}-->" + 
		cds.datum(new IntegerIndexSpaceID(7,6)));
	System.out.println("ds1.datum(<6,6>) should be {154.1,154.2,154.3,154.4}-->" + 
		cds.datum(new IntegerIndexSpaceID(6,6)));
	System.out.println();
	System.out.println("       Round Two");
	// Repeats the grid reads in the same order after every block has been requested once.
	System.out.println("ds1.datum(<0,0>) should be {100.1, 100.2, 100.3, 100.4}-->" + 
		cds.datum(new IntegerIndexSpaceID(0,0)));
	System.out.println("ds1.datum(<0,0>) should be {100.1, 100.2, 100.3, 100.4}-->" + 
		cds.datum(new IntegerIndexSpaceID(0,0)));
	System.out.println("ds1.datum(<0,3>) should be {103.1, 103.2, 103.3, 103.4}-->" + 
		cds.datum(new IntegerIndexSpaceID(0,3)));
	System.out.println("ds1.datum(<0,4>) should be {104.1, 104.2, 104.3, 104.4}-->" + 
		cds.datum(new IntegerIndexSpaceID(0,4)));
	System.out.println("ds1.datum(<0,7>) should be {107.1, 107.2, 107.3, 107.4}-->" + 
		cds.datum(new IntegerIndexSpaceID(0,7)));
	System.out.println("ds1.datum(<1,0>) should be {108.1, 108.2, 108.3, 108.4}-->" + 
		cds.datum(new IntegerIndexSpaceID(1,0)));
	System.out.println("ds1.datum(<2,0>) should be {116.1, 116.2, 116.3, 116.4}-->" + 
		cds.datum(new IntegerIndexSpaceID(2,0)));
	System.out.println("ds1.datum(<3,0>) should be {124.1, 124.2, 124.3, 124.4}-->" + 
		cds.datum(new IntegerIndexSpaceID(3,0)));
	System.out.println("ds1.datum(<4,0>) should be {132.1, 132.2, 132.3, 132.4}-->" + 
		cds.datum(new IntegerIndexSpaceID(4,0)));
	System.out.println("ds1.datum(<7,6>) should be {162.1,162.2,162.3,162.4}-->" + 
		cds.datum(new IntegerIndexSpaceID(7,6)));
	System.out.println("ds1.datum(<6,6>) should be {154.1,154.2,154.3,154.4}-->" + 
		cds.datum(new IntegerIndexSpaceID(6,6)));

    }

}
