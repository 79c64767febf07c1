package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.common.RecordSpec;
import edu.lormedex.sdb.common.SDBError;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Properties;

/**
 * The PhysicalDataSource class extends DataSource with common functionality for
 * dealing with a data file that is backed by a physical storage space. It
 * assumes a fixed number of attributes per point in the domain and a fixed
 * size, in bytes, for each point. The data has one endian order or the other
 * and buffers are set to that order when they are allocated.
 * <p>
 * The data is assumed to be stored with each scanline in a certain axis
 * order (i.e., ZYX order) contiguous and each subspace of the dataset
 * organized in the same order.
 * <p>
 * This class manages direct memory buffers from the Java NIO system and
 * provides helpers for subclasses to size those buffers for a query.
 * The subblock operations dispatch to the abstract subBasicBlock and
 * subCompositeBlock methods implemented by subclasses.
 *
 * @see DataSource
 * @see BasicDataSource
 * @see FDLDataSource
 */
public abstract class PhysicalDataSource extends DataSource {

    /**
     * Defines constant for big-endian byte order
     */
    public static final ByteOrder BIG_ENDIAN = ByteOrder.BIG_ENDIAN;

    /**
     * Defines constant for little-endian byte order
     */
    public static final ByteOrder LITTLE_ENDIAN = ByteOrder.LITTLE_ENDIAN;

    /**
     * The byte order of the data source. By default this is big-endian.
     */
    protected ByteOrder endian = ByteOrder.BIG_ENDIAN;

    /**
     * The system properties for this environment.
     */
    Properties properties = System.getProperties();

    /**
     * The limit on the amount of memory allowed in buffers.
     */
    public static long directMemoryLimit;
    static {
	// Read once when the class loads; every instance's default maxBufferSize starts from this JVM
	// limit on direct buffer memory.
	directMemoryLimit = Runtime.getRuntime().maxMemory();
    }

    /**
     * Declare and initialize the defaultbuffer size
     */
    protected long maxBufferSize = directMemoryLimit;


    /**
     * the url of the physical data source (file)
     */
    protected String url;

    /**
     * The buffer dimension
     */
    protected IntegerIndexSpaceID bufferDimension;

    /**
     * Bounds of the buffer (which may not contain the whole image).
     * It is set to the dimensions of the in-memory data each time
     * a buffer is sized for a query.
     */
    protected ISBounds bufferBounds;

    /**
     * The number of units along each axis that fit in the buffer,
     * kept in an array for faster access than going through
     * the bufferDimension object.
     */
    protected int[] bufferSteps;

    /**
     * The maxGapSize is the maximum tolerable extra data per
     * query that can be read during a subblock.  
     */
    protected long maxGapSize;


    /**
     * The data buffers.
     * Initially there is 1 buffer slot.
     */
    protected ByteBuffer[] byteBuffers;

    /**
     * Tracks how much data has had to reside in buffers.
     */
    protected long readCounter;

    /**
     * Tracks how much data has had to be read from mass storage.
     */
    protected long readLength;

    /**
     * Constructs an instance of PhysicalDataSource. The endian order is
     * initialized to the default, big-endian. No gaps are tolerated by
     * default.
     *
     * @param name A String identifying the datasource.
     * @param rd The record descriptor for the records in the file.
     * @param isb The geometry of the data in the file.
     * @param ordering The axis ordering of the dataset (e.g. ZYX order)
     * @param URL A String based URL describing the file.
     */
    public PhysicalDataSource(String name,
                              RecordDescriptor rd,
                              ISBounds isb,
                              AxisOrdering ordering,
                              String URL)
    {
        super(name, rd, isb);

        // A null URL throws here, before any other field is set.
        url = new String(URL);

        setAxisOrdering(ordering);

        // With zero tolerance, makeBestBuffer stops widening the buffer at the first axis whose
        // gap is positive.
        maxGapSize = 0;

        // These three are indexed by physical axis. makeBestBuffer rewrites them each time a
        // buffer is sized for a query.
        bufferDimension = new IntegerIndexSpaceID(new int[isb.dim()]);

        bufferBounds = isb.copy();

        bufferSteps = new int[isb.dim()];

        // One empty slot. It stays null until an allocateBuffer call fills it, so a buffer must be
        // allocated before its size is read.
        initializeBuffers(1);

        // buffer size is maximum by default.	
    }

    protected void initializeBuffers(int num) {
        // Replaces the whole array, which drops references to any buffers already held.
        byteBuffers = new ByteBuffer[num];
        for (int i=0; i<num; ++i) {
            byteBuffers[i] = null;
        }
    }
	
    /**
     * Deletes the buffers and deactivates the PhysicalDataSource.
     * Note that the deactivate method deactivates only this level
     * of the DataSource class tree before calling the superclass.
     */
    @Override
    public void deactivate() {
        try {
            // Buffers are released before the superclass deactivates. A null buffer array is
            // caught as a NullPointerException and reported through SDBError.
            deleteBuffers();
        }
        catch(NullPointerException e) {
            new SDBError(1, "NullPointerException in "+
                         "PhysicalDataSource.deactivate()");
        }
        super.deactivate();
    }

    /**
     * Sets the maximum tolerable hole size during a subblock.
     * @param gap the maximum gap size.
     */
    public void setMaxGapSize(long gap) {
        maxGapSize = gap;
    }

    /**
     * @return True if the datasource's byte order is big-endian.
     */
    public boolean isBigEndian() {
        return endian == ByteOrder.BIG_ENDIAN;
    }

    /**
     * @return the byte order of the data source.
     */
    public ByteOrder getByteOrder() {
        return endian;
    }

    /**
     * Sets the byte order for the provided ByteBuffer.
     * @param buffer the ByteBuffer that is affected
     */
    protected void setBufferByteOrder(ByteBuffer buffer) {
        // A new direct buffer starts big-endian, so the source's order has to be applied to every
        // buffer that is allocated.
        if(endian.equals(ByteOrder.BIG_ENDIAN)) {
            buffer.order(ByteOrder.BIG_ENDIAN);
        }
        else {
            buffer.order(ByteOrder.LITTLE_ENDIAN);
        }
    }

    /**
     * Sets the maximum buffer size.
     * @param numBytes the size in bytes of the single
     * buffer that will be used to hold sub-blocks of data.
     */
    public void setMaxBufferSize(int numBytes) {
        maxBufferSize = (long) numBytes;
    }

    /**
     * Accessor for the maximum buffer size.
     * @return max buffer size in bytes
     */
    public int getMaxBufferSize() {
        // maxBufferSize is a long but is read back through an int cast, so only values up to
        // Integer.MAX_VALUE come back unchanged.
        return (int) maxBufferSize;
    }

    /**
     * Return the current size of the (first) buffer area.
     * Note that this does not return the capacity of the internal byte 
     * buffer object, which might be larger.
     * <p>
     * @return the size of the buffer.
     */
    public int getBufferSize() {
        return getBufferSize(0);
    }

    /**
     * Return the current size of a buffer area.
     * Note that this does not return the capacity of the internal byte 
     * buffer object, which might be larger.
     * @param bufNum the buffer number
     * <p>
     * @return the size of the buffer in bytes, 0 for an invalid index.
     */
    public int getBufferSize(int bufNum) {
        try {
            // Reports the limit set by the last allocation, not the capacity. Only an index
            // outside the array maps to 0; the slot must already hold a buffer.
            return byteBuffers[bufNum].limit();
        } catch(IndexOutOfBoundsException aiex) {
            new SDBError(1, "Invalid buffer index: "+bufNum);
            return 0;
        }
    }

    /**
     * Allocates a single data buffer based upon the byteSize parameter 
     * in bytes, clipped to maxBufferSize.
     * If an existing buffer fits the size requested,
     * that buffer is cleared and the limit is set to the requested amount.
     * Note that the the capacity is preserved in this latter case.
     * Otherwise the old buffer is dropped and a new direct buffer is
     * allocated.
     * 
     * @param buf the index of the buffer to allocate
     * @param byteSize is the size of the buffer desired based 
     * upon the visual's request and other considerations.
     * <p>
     * @return true if the buffer limit equals the requested size,
     * false if it was clipped or the index is invalid
     */
    protected boolean allocateBuffer(int buf, long byteSize) {
        long requestSize = byteSize;

        try {
            // Reuse keeps the larger capacity. clear() resets position and limit, then the limit
            // shrinks so callers see exactly byteSize bytes.
            if ((byteBuffers[buf] != null) && (byteSize <= byteBuffers[buf].capacity())) {
                // reuse space anyway
                byteBuffers[buf].clear();
                byteBuffers[buf].limit((int) byteSize);
            }
            else {

                if (byteSize>maxBufferSize) {
                    new SDBError(2,
                                 "PhysicalDataSource.allocateBuffer:: "+
                                 "Trying to allocate buffer (" +
                                 byteSize + ") larger than max (" + maxBufferSize + ").");
                    // After clipping, the final comparison against requestSize fails, which tells
                    // callers the buffer is short.
                    byteSize = maxBufferSize;
                }
                else if (byteSize<0) {
                    new SDBError(2, " Tried to allocate a negative length buffer. "+
                                 "Setting length to maxBufferSize");
                    // A negative request gets the largest allowed buffer rather than none. The
                    // method still returns false because the limit differs from the request.
                    byteSize = maxBufferSize;
                }

                // allocateDirect() only accepts an int size.
                if (byteSize > Integer.MAX_VALUE) {
                    new SDBError(2, "Buffer size > MAXINT not supported by yet.");
                    byteSize = Integer.MAX_VALUE;
                }
                // Drops the old buffer first so it is unreachable while the new direct memory is
                // reserved.
                byteBuffers[buf] = null;
                byteBuffers[buf] = ByteBuffer.allocateDirect((int) byteSize);
                setBufferByteOrder(byteBuffers[buf]);
            }
        } catch (IndexOutOfBoundsException ex) {
            new SDBError(1,
                         "System error: invalid buffer index passed to "+
                         "allocateBuffer: " + buf);
            return false;
        }
        // A new direct buffer's limit equals its capacity. For example, a request for 5000 bytes
        // with maxBufferSize 4096 gives a 4096-byte buffer and returns false.
        return (long)byteBuffers[buf].limit() == requestSize;
    }

    /**
     * Allocates an I/O transfer buffer based upon the byteSize 
     * parameter in bytes, clipped to maxBufferSize.
     * If the existing iobuf fits the size requested, it is cleared and
     * the limit is set to the requested amount; otherwise a new direct
     * buffer is allocated.
     * <p>
     * @param iobuf is the buffer to reuse (or not) based upon need.
     * @param byteSize the length in bytes of the transfer.
     * <p>
     * @return the (re)allocated buffer.
     */
    protected ByteBuffer allocateBuffer(ByteBuffer iobuf, long byteSize) {

        // The caller must keep the returned buffer. When a new one is allocated, the buffer passed
        // in is not resized.
        if (iobuf != null && byteSize <= iobuf.capacity()) {
            // reuse space anyway
            iobuf.clear();
            iobuf.limit((int) byteSize);
        }
        else {

            if (byteSize>maxBufferSize) {
                new SDBError(2,
                             "PhysicalDataSource.allocateBuffer:: "+
                             "Trying to allocate buffer (" +
                             byteSize + ") larger than max (" +
                             maxBufferSize + ").");
                byteSize = maxBufferSize;
            }
            else if (byteSize<0) {
                new SDBError(2, " Tried to allocate a "+
                             "negative length buffer. "+
                             "Setting length to maxBufferSize");
                byteSize = maxBufferSize;
            }

	    // allocateDirect() only accepts an int size.
	    if (byteSize > Integer.MAX_VALUE) {
    	    new SDBError(2, "Buffer size > MAXINT not supported by yet.");
    	    byteSize = Integer.MAX_VALUE;
	    }
            iobuf = ByteBuffer.allocateDirect((int) byteSize);
            setBufferByteOrder(iobuf);
        }
        return iobuf;
    }

    /**
     * Allocates a data buffer based upon the described query space.  
     * The unit size in this case is the byte size of each record described.
     * <p>
     * @param buf the index of the buffer to allocate
     * @param queryBounds is the size of the buffer desired based 
     * upon the visual's request and other considerations.
     * <p>
     * @return true if the buffer could be sized without clipping
     */
    protected final boolean allocateBuffer(int buf, ISBounds queryBounds) {
        // Sizes against this source's own bounds, with whole records as the unit.
        return allocateBuffer(buf, bounds, queryBounds, recordDesc.byteSize());
    }

    protected final boolean allocateBuffer(int buf, 
    									   ISBounds queryBounds, int unitSize) {
        return allocateBuffer(buf, bounds, queryBounds, unitSize);
    }

    /**
     * Allocates a single data buffer based upon the described query space.  
     * <p>
     * @param buf the index of the buffer to allocate
     * @param gridSpace is the enclosing datasource grid in sample coordinates
     * @param queryBounds is the size of the buffer desired based 
     * upon the visual's request and other considerations.
     * @param unitSize the size in bytes of each unit of data
     * <p>
     * @return true if the buffer was not clipped and holds at least the
     * query's extent along the least significant axis
     */
    protected boolean allocateBuffer(int buf, 
    								 ISBounds gridSpace, 
                                     ISBounds queryBounds,
                                     int unitSize) 
    {
        boolean completeSuccess = true;

		// Besides returning the unit count, makeBestBuffer rewrites bufferSteps, bufferDimension
		// and bufferBounds, so those fields describe this buffer after the call.
		long bufferSize = makeBestBuffer(gridSpace, queryBounds, unitSize);
        // Multiplied as long so large unit counts cannot overflow int. For example, 600 units of 4
        // bytes give 2400 bytes.
        long bufferByteSize = bufferSize * (long) unitSize;

	    if (bufferByteSize>maxBufferSize) {
	        new SDBError(2,
		                 "PhysicalDataSource.allocateBuffer:: Trying to "+
                         "allocate buffer larger than max. ");
	        bufferByteSize = maxBufferSize;
            completeSuccess = false;
	    }

        // The result of the byte-size overload is ignored. Success is judged by the clipping above
        // and the check below.
        allocateBuffer(buf, bufferByteSize);

        // Also fails when the buffer holds fewer units than one query line along the least
        // significant axis. For example, 300 units for a 512-sample line gives false.
        completeSuccess &= (bufferSize >=
        					queryBounds.getDimension(axisOrdering.getLeastSignificantAxis()));

        return completeSuccess;
    }

    /**
     * Refer to allocateBuffer(int buf, long byteSize)
     */
    protected final boolean allocateBuffer(int size) {
        return allocateBuffer(0, size);
    }

    /**
     * Refer to allocateBuffer(int buf, ISBounds queryBounds)
     */
    protected final boolean allocateBuffer(ISBounds bounds) {
        return allocateBuffer(0, bounds);
    }
    /**
     * Refer to allocateBuffer(int buf, ISBounds queryBounds, int unitSize)
     */
    protected final boolean allocateBuffer(ISBounds bounds, int unitSize) {
        return allocateBuffer(0, bounds, unitSize);
    }

    /**
     * Refer to allocateBuffer(int buf, ISBounds gridSpace, ISBounds queryBounds, int unitSize)
     */
    protected final boolean allocateBuffer(ISBounds grid,
    									   ISBounds bounds,
                                           int unitSize)
    {
        return allocateBuffer(0, grid, bounds, unitSize);
    }

    /**
     * Deletes the data already buffered in one buffer.
     * It explicitly calls for garbage collection by the JVM.
     * <p>
     * @param buf the index of the buffer to delete
     */
    protected void deleteBuffer(int buf) {
        // Only the reference is dropped. The direct memory returns when the collector reclaims the
        // buffer, which System.gc() requests but does not force.
        byteBuffers[buf] = null;
        System.gc();
    }

    /**
     * Deletes all data already buffered.
     * It explicitly calls for garbage collection by the JVM.
     */
    public void deleteBuffers() {

        // Slots stay in the array and are only emptied, so later allocateBuffer calls with the
        // same indices still work.
        for (int i=0; i<byteBuffers.length; ++i) {
            byteBuffers[i] = null;
        }
        System.gc();
    }

    public void deleteBuffer() 
    {
    	deleteBuffers();
    }

    /**
     * Retrieve the specified buffer.
     *
     * @param i the index of the buffer to return
     * <p>
     * @return the buffer, if available, null otherwise.
     */
    protected final ByteBuffer getBuffer(int i) {
		try {
		    return byteBuffers[i];
		} catch(IndexOutOfBoundsException ex) {
		    new SDBError(1, "Invalid data buffer index: "+i);
		    return null;
		}
    }

    /**
     * Retrieve the first buffer.
     *
     * @return the first buffer, which may be null.
     */
    protected final ByteBuffer getBuffer() {
        // Unlike getBuffer(int), an invalid index is not caught here.
        return byteBuffers[0];
    }

    /**
     * Reset the read counter and read length.
     */
    public void resetReadCounter() {
        readCounter = 0;
        readLength = 0;
    }

    /**
     * Returns the internal variable readCounter that tracks how much data
     * has had to reside in buffers.
     *
     * @return the read counter
     */
    public long getReadCounter() {
        return readCounter;
    }

    /**
     * Returns the internal variable readLength that tracks how much data
     * has had to be read from disk.
     *
     * @return the read length
     */
    public long getReadLength() {
        return readLength;
    }

    /**
     * Extract the fields selected by a RecordSpec into a BasicBlock.
     *
     * @param dstBlk the destination block
     * @param dstBnds the destination bounds
     * @param srcBnds the source bounds
     * @param recSpec the fields to read
     */
    abstract void subBasicBlock(BasicBlock dstBlk,
                             ISBounds dstBnds,
                             ISBounds srcBnds,
                             RecordSpec recSpec);

    /**
     * Extract the fields mapped by a FieldIDMapper into a BasicBlock.
     *
     * @param dstBlk the destination block
     * @param dstBnds the destination bounds
     * @param srcBnds the source bounds
     * @param mp the field mapping
     */
    abstract void subBasicBlock(BasicBlock dstBlk,
                             ISBounds dstBnds,
                             ISBounds srcBnds,
                             FieldIDMapper mp);


    /**
     * Extract a block from the datasource into a CompositeBlock.
     *
     * @param dstBlk the destination block
     * @param dstBnds the destination bounds
     * @param srcBnds the source bounds
     */
    abstract void subCompositeBlock(CompositeBlock dstBlk,
                             ISBounds dstBnds,
                             ISBounds srcBnds);

    /**
     * Extract the fields selected by a RecordSpec into a CompositeBlock.
     *
     * @param dstBlk the destination block
     * @param dstBnds the destination bounds
     * @param srcBnds the source bounds
     * @param recSpec the fields to read
     */
    abstract void subCompositeBlock(CompositeBlock dstBlk,
                             ISBounds dstBnds,
                             ISBounds srcBnds,
                             RecordSpec recSpec);

    /**
     * Extract the fields mapped by a FieldIDMapper into a CompositeBlock.
     *
     * @param dstBlk the destination block
     * @param dstBnds the destination bounds
     * @param srcBnds the source bounds
     * @param mp the field mapping
     */
    abstract void subCompositeBlock(CompositeBlock dstBlk,
                             ISBounds dstBnds,
                             ISBounds srcBnds,
                             FieldIDMapper mp);

    /**
     * Extract a block from the datasource, dispatching on the
     * type of the destination block.
     *
     * @param dstBlock the destination block
     * @param dstBounds the destination bounds
     * @param srcBounds the source bounds
     * @param recSpec The individual fields to be read. A new recSpec
     * covering all attributes is created when this is null.
     * @see RecordSpec
     * @see ISBounds
     */
    @Override
    public void subblock(DataBlock dstBlock,
                         ISBounds dstBounds,
                         ISBounds srcBounds,
                         RecordSpec recSpec) 
    {
        checkActivated();

        if (recSpec == null) {
            recSpec = new RecordSpec(getNumAttributes());
        }

        if ( dstBlock instanceof BasicBlock ) {
            subBasicBlock( (BasicBlock)dstBlock, 
                        dstBounds, srcBounds, recSpec);
        } else if ( dstBlock instanceof CompositeBlock ) {
            subCompositeBlock( (CompositeBlock)dstBlock, 
                                dstBounds, srcBounds, recSpec);
        } else {
            // Any other block type is reported, and this method copies no data.
            new SDBError( 1, 
                          "Unsupported DataBlock type: " + 
                          dstBlock.getClass().getName() );
        }
    }



    /**
     * Extract a block from the datasource, dispatching on the
     * type of the destination block.
     *
     * @param dstBlock the destination block
     * @param dstBounds the destination bounds
     * @param srcBounds the source bounds
     * @see ISBounds
     */
    @Override
    public void subblock(DataBlock dstBlock,
                         ISBounds dstBounds,
                         ISBounds srcBounds) 
    {

        checkActivated();

        if ( dstBlock instanceof BasicBlock ) {
            subBasicBlock( (BasicBlock)dstBlock, 
                        dstBounds, srcBounds);
        } else if ( dstBlock instanceof CompositeBlock ) {
            subCompositeBlock( (CompositeBlock)dstBlock, 
                                dstBounds, srcBounds);
        } else {
            new SDBError( 1, 
                          "Unsupported DataBlock type: " + 
                          dstBlock.getClass().getName() );
        }
    }


    /**
     * Extract a block from the datasource, dispatching on the
     * type of the destination block.
     *
     * @param dstBlock the destination block
     * @param dstBounds the destination bounds
     * @param srcBounds the source bounds
     * @param mp The field mapping. A new mapper covering all attributes
     * is created when this is null.
     * @see ISBounds
     */
    @Override
    public void subblock(DataBlock dstBlock,
                         ISBounds dstBounds,
                         ISBounds srcBounds,
                         FieldIDMapper mp) 
    {
        checkActivated();


        if (mp == null) {
            mp = new FieldIDMapper( getNumAttributes() );
        }

        if ( dstBlock instanceof BasicBlock ) {
            subBasicBlock( (BasicBlock)dstBlock, 
                        dstBounds, srcBounds, mp);
        } else if ( dstBlock instanceof CompositeBlock ) {
            subCompositeBlock( (CompositeBlock)dstBlock, 
                                dstBounds, srcBounds, mp);
        } else {
            new SDBError( 1, 
                          "Unsupported DataBlock type: " + 
                          dstBlock.getClass().getName() );
        }
    }

    /**
     * Passes the request on to subblock().
     * <p>
     * @param dstBlk the destination block
     * @param dstBnds the destination bounds
     * @param srcBnds the source bounds
     */
    @Override
    void subBasicBlock(BasicBlock dstBlk,
                       ISBounds dstBnds,
                       ISBounds srcBnds) 
    {
        subblock(dstBlk, dstBnds, srcBnds, (RecordSpec) null);
    }

    /**
     * Returns the url string for this data source.
     * This method returns the value from the FDL
     * descriptor when present.  Otherwise, it returns
     * the value used to construct the object.
     * @return a String representation of the URL.
     */
    public String getURL() {
        // First consider it to have come from local memory.
        String dfurl;
        dfurl = url;

        // Override the value if there is an FDL descriptor.
        if (fdlDescriptor != null) {
            // The descriptor's URL takes precedence even over a non-null constructor value.
            dfurl = fdlDescriptor.getDataFileURL();
        }
        return dfurl;
    }

    /**
     * Returns the data filename for this data source.
     * This method returns the value from the FDL
     * descriptor when present.  Otherwise, it returns
     * the value used to construct the object.
     *
     * @return a String representation of the data file.
     */
    public String getDataFileString() {
        // First consider it to have come from local memory.
        String dataFileString;
        dataFileString = url;

        // Override the value if there is an FDL descriptor.
        if (fdlDescriptor != null) {
            dataFileString = fdlDescriptor.getDataFileString();
        }
        return dataFileString;
    }

    /**
     * Returns a String representation of the Datasource.
     *
     * @return a String representation of the Datasource.
     */
    @Override
    public String toString() {
        return toString("");
    }

    /**
     * Returns a String representation of the object with
     * a specific indentation string prefixed to each line
     * of description.
     *
     * @param indent a prefix string attached to each line.
     *
     * @return the object description with prefix.
     */
    @Override
    public String toString(String indent) {
        StringBuffer result = new StringBuffer(indent + "PhysicalDataSource:\n");

        // Prints the url field rather than getURL(), so a URL from an FDL descriptor does not
        // appear here.
        result.append(indent + "url=" + url + "\n");
        result.append(indent + "axisOrdering=");
        result.append(axisOrdering + "\n");

        result.append(super.toString(indent));

        return new String(result);
    }

    /**
     * Compare two DataSources, comparing the URLs, AxisOrderings,
     * in addition to the actions of the super's comparison method.
     *
     * @return boolean result.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof PhysicalDataSource ) {
            PhysicalDataSource d = (PhysicalDataSource)o;
            return (url.equals(d.url) &&
                    axisOrdering.equals(d.axisOrdering) &&
                    super.equals(d));
        } else {
            return false;
        }
    }

    /*---------------------------------------------
      Utility methods to assist subclasses in managing
      buffers and file/disk access
      ---------------------------------------------*/

    /**
     * Calculates the largest buffer that can be used.  Coefficients are
     * adjusted so that preset buffer size is not exceeded.
     * Also sets bufferSteps, bufferDimension and bufferBounds.
     *
     * @param spaceBounds bounds of storage space containing data.
     * @param queryBounds the bounds defining the requested request.
     * @param unitSize is the size of each unit of data.
     *
     * @return size of the buffer in units, zero if unit size exceeds buffer size.
     */
    protected long makeBestBuffer(ISBounds spaceBounds,
                                  ISBounds queryBounds,
                                  int unitSize) {
        // Indices follow the axis ordering, most significant axis first
        int dim = dim();        
        int[] dsLengths = new int[dim];
        int[] qLengths = new int[dim];  

        long[] dsWeightsOrig =
            axisOrdering.makeAxisWeights(spaceBounds);
        long[] qWeightsOrig =
            axisOrdering.makeAxisWeights(queryBounds);
        long[] dsWeights = new long[dim];
        long[] qWeights = new long[dim];

        for (int i=0; i<dim; ++i) {
            // getAxis maps significance position i to a physical axis. This loop reorders the
            // per-axis values into significance order.
            int axis = axisOrdering.getAxis(i);
            dsWeights[i] = dsWeightsOrig[axis];
            qWeights[i] = qWeightsOrig[axis];
            dsLengths[i] = spaceBounds.getDimension(axis);
            // The offsets cancel in upper-lower, so qLengths is the query's extent on the axis.
            // For example, lower 5 and upper 14 give 10.
            int lower = queryBounds.getLower(axis) - spaceBounds.getLower(axis);
            int upper = queryBounds.getUpper(axis) - spaceBounds.getLower(axis);
            qLengths[i] = upper-lower+1;
        }

        // dsSizes[i] and qSizes[i] hold the number of units in one block spanning axes i through
        // dim-1.
        int[] dsSizes = new int[dim];   // Data space region sizes
        int[] qSizes = new int[dim+1];   // Query region sizes plus one

        // Find product of lengths for each array
        dsSizes[dim-1] = dsLengths[dim-1];
        qSizes[dim-1] = qLengths[dim-1];
        // The extra qSizes[dim] = 1 lets the fitting loop read qSizes[axis+1] at the fastest axis.
        qSizes[dim] = 1;

        for (int i=dim-2; i>=0; --i) {
            dsSizes[i] = dsSizes[i+1] * dsLengths[i];
            qSizes[i] = qSizes[i+1] * qLengths[i];
        }

        long[] gaps = new long[dim];

        // Calculate the gap for each axis; the last axis has none
        gaps[dim-1] = 0;
        for (int i=dim-2; i>=0; --i) {
            // The gap compares data and query weights for an axis. Only a gap not above maxGapSize
            // lets the buffer span the whole axis.
            gaps[i] = dsWeights[i] - qWeights[i];
        }

        // 0 also means "not decided yet". The loop below therefore ends at the first axis that
        // sets lastAxis, or after axis 0.
        int lastAxis = 0;  // Where buffer is partial dimension
        // unitSize must be positive; zero throws ArithmeticException. A unit larger than
        // maxBufferSize gives 0 units and a zero-size buffer.
        int maxUnitsInBuffer = (int) Math.min(maxBufferSize / unitSize, Integer.MAX_VALUE);
        int[] whatFits = new int[dim];

        for (int i=0; i<dim; ++i) {
            whatFits[i] = 1;
        }

        // Walks from the fastest axis outward, widening the buffer while whole query blocks fit.
        for(int axis=dim-1; (axis>=0) && (lastAxis==0); axis--) {
            if (qSizes[axis] <= maxUnitsInBuffer) {
                if (gaps[axis] <= maxGapSize) {
                    whatFits[axis] = qLengths[axis];
                    // A query block smaller than the data block means the next outer step would
                    // skip data, so widening stops at this axis.
                    if (qSizes[axis]<dsSizes[axis]) {
                        lastAxis = axis;
                    }
                } else { // Gap is larger than allowed, finish here
                    // whatFits stays 1 here, so the buffer holds a single step of this axis.
                    lastAxis = axis;
                }
            } else { // Not enough room to buffer full dimension
                // Check how much room is left
                whatFits[axis] = maxUnitsInBuffer / qSizes[axis+1];
                // Caps the count of whole inner blocks at the query length along this axis.
                if (whatFits[axis] > qLengths[axis]) {
                    whatFits[axis] = qLengths[axis];
                }
                lastAxis = axis;
            }
        }
        // Example: a query equal to a 10x20x30 ZYX data space, unitSize 4 and maxBufferSize 4000
        // (1000 units), with gaps within tolerance. X and Y fit whole, Z gets 1000/600 = 1, so
        // bufferSize = 1 * 600 = 600 units. The product never exceeds maxUnitsInBuffer.
        long bufferSize = whatFits[lastAxis] * qSizes[lastAxis+1];

        // Setup buffer values to return buffered slice or cube

        for (int i=0; i<dim; ++i) {
            bufferSteps[ axisOrdering.getAxis(i) ] = whatFits[i];
            // Axes more significant than lastAxis hold 1, and lastAxis holds its partial count.
            if (i <= lastAxis) {
                bufferDimension.setCoord(axisOrdering.getAxis(i),
                                         whatFits[i]);
            } else {
                // The loop only passed these axes when the query block equalled the data block.
                // For a query inside spaceBounds, this length therefore equals the query length.
                bufferDimension.setCoord(axisOrdering.getAxis(i),
                                         dsLengths[i]);
            }
        }
        // A new bounds object is built on each call, so references to the old bufferBounds keep
        // the previous size.
        bufferBounds = new ISBounds(bufferDimension);

        return bufferSize;
    }	// End of makeBestBuffer()

    /**
     * Find the greatest amount of data for a certain element size
     * along a certain axis that we can fit into the buffer if
     * the ranges of other axis have also been collapsed.
     *
     * @param axis physical axis on source data space.
     * @param srcAxisWeights coefficients to use on data source.
     * @param unitSize the size of each object of interest.
     *
     * @return amount of data that can be read along that axis.
     */
    private long howMuch(int axis, long[] srcAxisWeights, int unitSize) {
        long recsPerLayer = srcAxisWeights[axis];
        int maxLayers = (int) (maxBufferSize / (recsPerLayer*unitSize));
        if (maxLayers > bufferDimension.getCoord(axis)) {
            maxLayers = bufferDimension.getCoord(axis);
        }
        return maxLayers*recsPerLayer; // Elements not bytes
    } // End of howMuch



    // ----------------------------------
    // Test procedures
    // ----------------------------------

    private static void printArray(int[][] a) {
        for (int i=0; i< a.length; ++i) {
            System.out.print("[");
            // Every row is printed with row 0's length, so each row must be at least that long.
            for (int j=0; j<a[0].length; ++j) {
                System.out.print(a[i][j] + " ");
            }
            System.out.println("]");
        }
    }

    private static void printArray(int[] a) {
        System.out.print("[");
        for (int i=0; i< a.length; ++i) {
            System.out.print(a[i] + " ");
        }
        System.out.println("]");
    }

    private static void printArray(long[] a) {
        System.out.print("[");
        for (int i=0; i< a.length; ++i) {
            System.out.print(a[i] + " ");
        }
        System.out.println("]");
    }

    /** Main program for running tests.
     */
    public static void main(String[] args) {

        printArray( (int[][])null );
        printArray( (int[])null );
        printArray( (long[])null );

    }
}
