package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.RecordDescriptor;

/** a very-light weight "cache" that is basically  an LRU queue.
This is for use in exploring Enumeration and Partitioning iterator
requirements. This class is not for use as a "real cache".
   This is similar to a list of pages in a buffer with an LRU
replacement policy. This class defines a list of "cache pages",
always preloaded in their "page slots".
   These "cache pages" are filled from the enumeration window of the
iterator. A "rod" of data (spanning the entire length of the least
significant axis) is read from the source, and every window element
inside that rod is copied into a cache page in advance.

 */

public class BlockListCache extends Cache
{
    private PhysicalDataSource datasource;
    private int numCacheBlocks;
    private DataBlock[] cacheBlocks;
    private IndexSpaceID[] blockIDs;
    private AxisOrdering ordering;
    private ISBounds sourceBounds;
    /**
     * Rods always span this axis completely. Every other axis follows the shape of the query.
     */
    private int rodAxis;
    private int sourceRodSize;
    /**
     * This is the slot the next cached element overwrites. It cycles through 0..numCacheBlocks-1,
     * so slots are replaced in round-robin order.
     */
    private int lruID;
    private RandomBlockIterator iterator=null;
    private ISBounds cacheQueryBounds;
    private BasicBlock cacheQueryBlock;
    private ISBounds listBlockBounds;

    private IntegerIndexSpaceID targetUpper, targetLower;
    private int numDim;
    private ISIDMapper mapper;
    private ISBounds[] enumWindow;
    /**
     * Constructor
     */
    public BlockListCache(PhysicalDataSource dataSource,int numCacheBlocks,ISBounds listBlockSize)
    {
        super(dataSource);
        this.numCacheBlocks = numCacheBlocks;
        // This is copied so that later changes by the caller cannot reshape the pages allocated
        // below.
        this.listBlockBounds = (ISBounds) listBlockSize.copy();
        this.datasource = dataSource;
        this.ordering = dataSource.getAxisOrdering();
        this.rodAxis = ordering.getLeastSignificantAxis();
        this.sourceBounds = dataSource.copyBounds();
        // This is the exclusive upper coordinate of the source on the rod axis. Because rods start
        // at 0 on that axis (see createCacheBuffer), it equals the rod length.
        this.sourceRodSize = sourceBounds.copyUpper().getCoord(rodAxis);

        // This must run after rodAxis and sourceRodSize are set. If the rod axis is 2, a query of
        // (0,0,0)-(3,3,3) over an 8x8x8 source gives a rod of (0,0,0)-(3,3,8).
        this.cacheQueryBounds = createCacheBuffer(listBlockBounds);
        this.cacheQueryBlock = new BasicBlock(cacheQueryBounds, datasource.getRecordDescriptor(),
                ordering);
        this.numDim = dataSource.dim();

        // holds all the cache info
        this.cacheBlocks = new DataBlock[this.numCacheBlocks];
        // holds the block ID corresponding to a cache block
        this.blockIDs = new IndexSpaceID[this.numCacheBlocks];

        // this points to next index to use in LRU queue
        // initially set to zero
        this.lruID = 0;

        // alloc a new block for each page
        for (int i=0;i<this.numCacheBlocks;i++)
        {
            // A null id marks an empty slot, and lookup skips it.
            this.blockIDs[i] = null; // set to invalid
            cacheBlocks[i] = new BasicBlock(listBlockBounds,datasource.getRecordDescriptor(),ordering);
        }
    }

    /**
     * create the large cache block.
     * called during instatiation.
     */
    private ISBounds createCacheBuffer(ISBounds userQueryBounds)
    {
        // As a side effect, this also leaves targetUpper and targetLower holding the corners of
        // the rod.
        this.targetUpper = (IntegerIndexSpaceID)userQueryBounds.copyUpper();
        this.targetLower = (IntegerIndexSpaceID)userQueryBounds.copyLower();
        this.targetUpper.setCoord(rodAxis,sourceRodSize);
        this.targetLower.setCoord(rodAxis,0);
        return new ISBounds(targetLower,targetUpper);
    }


    /**
     * help method to update the query buffer.
     */
    private void moveQueryBuffer(ISBounds userQueryBounds)
    {
        // Only the non-rod axes of cacheQueryBounds are rewritten: the rod keeps the page's cross
        // section, moved to the query's lower corner and clipped to the source. The rod axis keeps
        // the full 0..sourceRodSize range set at construction.
        this.targetUpper = (IntegerIndexSpaceID)userQueryBounds.copyUpper();
        this.targetLower = (IntegerIndexSpaceID)userQueryBounds.copyLower();
        for(int i=0;i<this.numDim;i++)
        {
            if(i!=rodAxis)
            {
                cacheQueryBounds.setUpper(i,Math.min(targetLower.getCoord(i)+listBlockBounds.getDimension(i)-1,
                                                     sourceBounds.getUpper(i)));
                cacheQueryBounds.setLower(i,targetLower.getCoord(i));
            }
        }
    }
    /**
     * get the byte size of the given bounds.
     */
    public long checkSize(ISBounds bounds)
    {
        RecordDescriptor rec = datasource.getRecordDescriptor();
        int bytesize = rec.byteSize();
        // This is the record size times the number of points. For example, 4-byte records over
        // 2x2x2 points give 32.
        return bytesize * bounds.volume();
    }

    /** extracts a block described by the given ISBounds (user query bounds) from
     the contents of the data cache into queryBlock.
     If the block is not in cache and the iterator's window is open, the rod
     containing the query is read and every window element inside it is cached.
     * @param  dstBounds The destination bounds for the created block.
     * @param userQueryBounds: this is the the bound of the query, should always be inside
     * the picture of cacheBuffer
     */
    public void lookup (BasicBlock queryBlock, ISBounds dstBounds, ISBounds userQueryBounds)
    {
        // check if this request is a previous one
        for(int i=0;i<this.numCacheBlocks;i++)
        {
            // A hit is a page that holds the whole query, as for a point below.
            if(this.blockIDs[i]!=null && listBlockBounds.copy().moveTo(this.blockIDs[i]).contains(userQueryBounds))
            {
                System.out.println(" find in cache ");
                // The pages are always created as BasicBlock in the constructor, so this cast
                // holds.
                ((BasicBlock) this.cacheBlocks[i]).subblock(queryBlock, dstBounds,
                        userQueryBounds.copy().makeRelativeTo(this.blockIDs[i]));
                return;
            }
        }
        // the request is a new block
        if(iterator!=null && iterator.isWindowOpen())
        {
            // This is reached only on a miss with an iterator whose window is open. Otherwise a
            // miss leaves queryBlock unchanged.
            moveQueryBuffer(userQueryBounds);
            // The whole rod containing the query is read from the source into cacheQueryBlock.
            ISBounds rodBounds = cacheQueryBounds.copy().moveTo(cacheQueryBlock.getBounds().getLower());
            datasource.subblock(cacheQueryBlock,rodBounds,cacheQueryBounds);
            // This maps rod (composite) coordinates to positions inside cacheQueryBlock.
            mapper = new ISIDMapper(rodBounds,cacheQueryBounds);
            int windowSize = this.iterator.getEnumWindow().length;
            int startWindow = iterator.getEnumWindowIndex();
            System.out.println(" enumeration start window is :"+startWindow);
            ISBounds windowElement;
        // The loop starts at the iterator's current window index, so only window elements not yet
        // enumerated are prefetched.
        for(int i=iterator.getEnumWindowIndex();i<windowSize;i++)
        {
            System.out.println("window index   :"+startWindow);
            windowElement = iterator.getWindowElement(i);
            System.out.println("window index  "+i+"   " +windowElement);
            if(windowElement==null)
            {
                System.out.println("ERROR in test: windowElement is null ");
            }
            else if(cacheQueryBounds.contains(windowElement.copyLower()))
            {
                // Only elements whose lower corner lies in the rod are copied. If the rod holds
                // more of them than there are pages, later ones overwrite earlier ones within this
                // same call.
                // A window element clipped at the source's edge fills the page's corner.
                cacheQueryBlock.subblock(cacheBlocks[lruID],windowElement.copy().moveTo(listBlockBounds.getLower()),
                                         mapper.toComponent(windowElement));
                setLRU(windowElement.copyLower());
            }
        }
            // The query itself is served from the rod just read.
            cacheQueryBlock.subblock(queryBlock,dstBounds,mapper.toComponent(userQueryBounds));
        }
    }
    public void lookup(Datum theDatum, IndexSpaceID id)
    {
        // A point is read from the page that holds it, else from the source.
        for(int i=0;i<this.numCacheBlocks;i++)
        {
            if(this.blockIDs[i]!=null && listBlockBounds.copy().moveTo(this.blockIDs[i]).contains(id))
            {
                IndexSpaceID offset = id.copyID();
                offset.subtract(this.blockIDs[i]);
                ((BasicBlock) this.cacheBlocks[i]).datum(theDatum,offset);
                return;
            }
        }
        datasource.datum(theDatum,id);
    }

    /**
     * set enumWindow
     */
    protected void setEnumWindow(ISBounds[] window)
    {
        this.enumWindow = window;
    }
    /**
     * get enumWindow
     */
    protected ISBounds[] getEnumWindow()
    {
        return this.enumWindow;
    }

    /**
     * help method, set the iterator point to the iterator of the datasource
     */
    protected void setIterator(RandomBlockIterator iter)
    {
        this.iterator = iter;
    }

    /**
    * help method put the new block in one of cached space
    */
    private void setLRU(IndexSpaceID newBlockID)
    {
        // The id is recorded before lruID advances, so it lands in the slot that was just filled.
        // With 2 pages, lruID runs 0, 1, 0, 1.
        this.blockIDs[lruID] = newBlockID;
        if(lruID==(this.numCacheBlocks-1))
        {
            lruID=0;
        }
        else
        {
            lruID++;
        }
    }


    public static void main(String[] args)
    {
        // create a datasource
        PhysicalDataSource ds = (PhysicalDataSource) DataSource.create("foo", "simple.8x8x8.1.xfdl");
        ds.activate();
        RecordDescriptor rec = ds.getRecordDescriptor();
        System.out.println("rec " + rec);
        System.out.println("ds " + ds);
        // Build a basic block for some part of it
        int[] lower =
                { 0, 0, 0 };
        int[] upper =
                { 3, 3, 3 };
        ISBounds partBounds = new ISBounds(new IntegerIndexSpaceID(lower), new IntegerIndexSpaceID(
                upper));
        RandomBlockIterator iter=new RandomBlockIterator(partBounds,ds.getBounds(),ds);
        // The window holds 10 elements but the cache holds only 2 pages, so prefetching a rod
        // recycles the pages.
        iter.setWindowSize(10);
        ISBounds iterBounds = iter.getIteratorBounds();
        BasicBlock bblock = new BasicBlock(iterBounds, ds.getRecordDescriptor(), ds.getAxisOrdering());
        //  create cache with 2 blocks
        BlockListCache cache = new BlockListCache(ds,2,iterBounds);
        cache.setIterator(iter);
        // make some block
        int[] l =
                { 0, 0,0 };
        int[] u =
                { 2, 2,2 };
        ISBounds queryBounds =new ISBounds(new IntegerIndexSpaceID(l), new IntegerIndexSpaceID(
                u));
        cache.lookup(bblock,iterBounds,queryBounds);
        // The second identical lookup can be answered from a page filled by the first.
        cache.lookup(bblock,iterBounds,queryBounds);
    }//end main test
}// end class
