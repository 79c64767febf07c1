package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.FloatValues;
import edu.lormedex.sdb.common.IllegalArgumentError;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.common.RecordSpec;
import edu.lormedex.sdb.common.SDBError;
import edu.lormedex.sdb.common.StorageType;
import edu.lormedex.sdb.common.Values;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.channels.FileChannel;

/**
 * A DataSource implementation for chunked file data.
 */
public class ChunkedDataSource extends PhysicalDataSource
{
	/**
	 * The bounds of the space (i.e. the geometric space of data point
	 * indices) and the partitioning bounds.
	 */
	private ISBounds spaceBounds = null;
	private ISBounds partitioningBounds;

	/**
	 * Geometric and numerical information data
	 */
	private RegularISPartitioning chunkingPartition; // the partitioning scheme
	private RandomAccessFile raFile; // the corresponding RandomAccessFile
	private FileChannel fChannel;   // the corresponding FileChannel
	private int chunkByteSize; // size in bytes of a single partition
	private int fieldByteSize; // Size of a record (a data element)
	private int dimensionality;// the number of dimensions of the data space
	private ISBounds chunkBounds;     // the bounds of a single chunk

	private int chunkVolume;   // the number of grid points in a chunk
	private int numChunkRods;  // the number of grid rods (in the slowest
	                           // varying dimension) of a chunk.

	private long[] axisWeights;    // the axis weights of the partitioning space
	
	private BasicBlock cacheBlock;
	private ISBounds cacheBounds; // the IS bounds of the data points in cacheBlock
	private ISIDMapper cacheIndexMapper; // The index mapper for the cacheBlock

	private int[] steps;			// used for iteration
	private int[] chunkSteps;		// steps over which the chunks are assumed to be
	private int leastSignificantAxis; // the least significant axis of the axisOrdering
	private int chunkRodSize;       // the extent of a chunk along the least sig. axis
	private int chunkRodLength;     // the number of values in a chunk rod
	private ISIterator iter;
	private long [] partSpaceAxisWeights;
	
	public ChunkedDataSource(String name, ISBounds partitioningBounds,
				 ISBounds spaceBounds, String fileName,
				 AxisOrdering order, RecordDescriptor recordDesc)
	{
		// Call the PhysicalDataSource constructor:
		super(name, recordDesc, spaceBounds, order, fileName);
		
	    // Weights give a chunk's position in chunk units. Multiplying by chunkByteSize turns that
	    // position into a file byte offset.
	    partSpaceAxisWeights = axisOrdering.makeAxisWeights(partitioningBounds);
		this.spaceBounds = spaceBounds;
		this.partitioningBounds = partitioningBounds;
		chunkingPartition = new RegularISPartitioning(partitioningBounds,
							      this.spaceBounds);

		this.fieldByteSize = this.recordDesc.byteSize();
		this.chunkBounds = chunkingPartition.getGeometricBounds();
		
		this.chunkVolume = chunkBounds.volume();
		// Example: a 2x2x2 chunk with 4-byte records gives a volume of 8 and a chunkByteSize of
		// 32.
		this.chunkByteSize = chunkBounds.volume() * this.fieldByteSize;

		this.dimensionality = spaceBounds.dim();
		axisWeights = axisOrdering.makeAxisWeights(this.partitioningBounds);
		this.recordDesc = recordDesc;
		cacheBlock = new BasicBlock(chunkBounds, this.recordDesc, axisOrdering);
	
		IndexSpaceID dimensions = partitioningBounds.getDimensions();
		int dimMinus1 = dimensionality - 1;
		
		// create a steps array to iterate over the partitioning bounds. the second
		// slowest variying axis dimension of the partitioning bounds
		steps = new int[dimensionality];
		leastSignificantAxis = axisOrdering.getLeastSignificantAxis();
		steps[axisOrdering.getAxis(dimMinus1)] = dimensions.getCoord( axisOrdering.getAxis(dimMinus1) );

		for( int i=0; i < dimMinus1; i++ ) {
			steps[axisOrdering.getAxis(i)] = 1;
		}		
		// create a steps array to iterate over the chunk bounds. the second
		// slowest variying axis dimension of the partitioning bounds
		IndexSpaceID chunkDimensions = chunkBounds.getDimensions();
		chunkSteps = new int[dimensionality];
		chunkSteps[axisOrdering.getAxis(dimMinus1)] = chunkDimensions.getCoord( axisOrdering.getAxis(dimMinus1) );

		for( int i=0; i < dimMinus1; i++ ) {
			chunkSteps[axisOrdering.getAxis(i)] = 1;
		}
				
		// Example: a 2x3x4 chunk with 4 along the least significant axis and 3 attributes.
		// chunkRodSize is 4, chunkRodLength is 12 values, and numChunkRods is 24/4 = 6.
		chunkRodSize = chunkBounds.getDimensions().getCoord(
				leastSignificantAxis);
		chunkRodLength = chunkRodSize * this.numAttributes;
		numChunkRods = chunkVolume / chunkRodSize;
		
		iter = new ISIterator(partitioningBounds, axisOrdering, steps);
		axisWeights = axisOrdering.makeAxisWeights(partitioningBounds);
		
	}

	public ISBounds getPartitionSpaceBounds()
	{
		// Returns the stored bounds, not a copy, so changes by the caller reach this source.
		return this.partitioningBounds;
	}

	public void activate() {
		super.activate();
		try {
			// Opened read-only. raFile and fChannel are used by every read below, so activate must
			// run first.
			raFile = new RandomAccessFile( getURL(), "r");
			fChannel = raFile.getChannel();
		} catch ( IOException e ) {
			new FileError( 1, 
				       "ChunkedDataSource:: Error opening RandomAccessFile - " 
				       + getDataFileString() + " :: " + e );
		}
	}
	
	public void deactivate() {
	  super.deactivate();
	  try {
	    // The channel is closed before the file it came from.
	    fChannel.close();
	    raFile.close();
	  } catch (IOException e ) {
	    new FileError( 1, "Error closing RandomAccessFile " + e );
	  }
	}

	/*
	 * Convenience method to set the ByteBuffer's byte ordering.
	 */
	public void setOrder(ByteBuffer buffer) {
		// Any order other than big-endian is treated as little-endian.
		if ( endian.equals( ByteOrder.BIG_ENDIAN) ) {
			buffer.order(ByteOrder.BIG_ENDIAN);
		} else {
			buffer.order(ByteOrder.LITTLE_ENDIAN);
		}
	}

	public int getChunkByteSize() {
		return chunkByteSize;
	}
	
	public IndexSpaceID getChunkDimensions() {
	  return chunkBounds.getDimensions();
	}
	
	public ISBounds getChunkBounds() {
		// A copy, unlike getPartitionSpaceBounds.
		return chunkBounds.copy();
	}
	
	/**
	 * Query a data point
	 */
	public void datum( Datum datum, IndexSpaceID dataId) {
		// The cache holds exactly one chunk. A miss replaces it with the chunk containing dataId.
		IndexSpaceID partitionId = chunkingPartition.map(dataId);
		ISBounds spaceBounds = chunkingPartition.getContainingPartitionBounds( dataId );
    
		// Check if the data point is in cache already
		if ( inCache(dataId) ) {
			IndexSpaceID cacheindexID = cacheIndexMapper.toComponent(dataId);
			cacheBlock.datum(datum, cacheindexID);

		} else {				
			// Set before loading, so inCache reports the new chunk from here on.
			cacheBounds = spaceBounds; // set the new cache bounds

			// This is a chunk index, not a byte offset; loadChunk multiplies it by chunkByteSize.
			long chunkoffset = AxisOrdering.computeOffset(partitionId, axisWeights);

			// Create a temporary Values pointer into the cache to read into
			Values data = cacheBlock.getValues();

			// Read the chunk into cache
			loadChunk(chunkoffset, data);
			
			// Create an index mapper such that new dataId can be mapped
			cacheIndexMapper = new ISIDMapper(chunkBounds, spaceBounds);
			// Maps the global point to its position inside the cached chunk.
			IndexSpaceID cacheindexID = cacheIndexMapper.toComponent(dataId);

			// Give the corresponding datum
			cacheBlock.datum(datum, cacheindexID);
		}
	}

	/*
	 * Determine whether dataId is in cache.
	 */
	private boolean inCache(IndexSpaceID id)
	{
		// Null bounds mean no chunk has been loaded yet, so every lookup misses.
		if (cacheBounds != null)
			if ( cacheBounds.contains(id) ) return true;
		return false;
	}



	/**
	 * Gapped subBasicBlock method.
	 */
	void gappedSubBlock( BasicBlock dstBlock, ISBounds dstBounds,
			ISBounds srcBounds )
	{
		
		// Note, the primary strategy of this routine is to read all the chunks
		//   into the ByteBuffer which span the query.  The next step is to 
		//   selectively extract the required rods of the span which constitute
		//   the query as a whole.
		
		// convert the SrcBounds to their partition space equivalents.
		ISBounds partSpaceQueryBnds = chunkingPartition.map(srcBounds);
		
		// Reads every chunk that spans the query into the buffer, then copies out only the rods
		// the query needs.
		if (!allocateBuffer(this.partitioningBounds, partSpaceQueryBnds, this.chunkByteSize)) {
			System.out.println("ChunkedDataSource did not get big enough buffer.");
		}
		// The destination is written directly as a float array.
		float [] datablockArray = ((FloatValues)dstBlock.getValues()).getDataReference();
		
		int partRodSize = partSpaceQueryBnds.getDimension(leastSignificantAxis);
		
		FloatBuffer floatBuffer = getBuffer().asFloatBuffer();
		
		ISIterator bufferIter = new ISIterator(partSpaceQueryBnds, axisOrdering, this.bufferSteps);
		ISIterator inBufIter = new ISIterator(this.bufferBounds, axisOrdering, this.steps);
	
		try
		{
		    int bytesRead;
		    int currentDatumNum, datumLength, i, j;
		    
			bufferIter.init();
			while (bufferIter.valid())
			{
				// Byte offset of the first chunk in this buffer load. The seek is skipped when the
				// file pointer is already there.
				long fileOffset = this.chunkByteSize*AxisOrdering.computeOffset(bufferIter, this.partSpaceAxisWeights);
				if (fileOffset != raFile.getFilePointer())
				{
					raFile.seek(fileOffset);
				}
			
				getBuffer().clear();
				bytesRead = fChannel.read(getBuffer());
				readCounter += 1L;
				readLength += bytesRead;
				if (bytesRead <= 0) new SDBError(2, "ChunkedDataSource.psubblock: no bytes read from channel???");
				/*
				 * the bufferIterator has information on which chunks the bufferBounds
				 * represents, but the appropriate data does not begin at the start of
				 * the bufferBounds... we must extract it...
				 */
				
				inBufIter.moveTo(bufferIter);
				inBufIter.init();
				while (inBufIter.valid()) {
	
					long rodFileOffset = AxisOrdering.computeOffset(inBufIter, this.partSpaceAxisWeights)*this.chunkByteSize;
										
					// Offset of this chunk relative to the start of the buffer load. Example:
					// chunks 5 and 6 with 32-byte chunks give 192 - 160 = 32.
					int bufferPosition = (int)(rodFileOffset-fileOffset);
					
					getBuffer().position(bufferPosition);
					// Converts the byte position to a float index, 4 bytes per float.
					floatBuffer.position(bufferPosition/4);

					for (i=0; i<partRodSize; i++) {
						for (j=0; j< this.numChunkRods; j++) {
							currentDatumNum = rodOffset(dstBlock, partSpaceQueryBnds, inBufIter, i, j);
							datumLength=this.chunkRodSize*this.numAttributes;
							floatBuffer.get(datablockArray, currentDatumNum, datumLength);
						}
					}
					inBufIter.next();
				}
				bufferIter.next();
			}
			
		}
		catch (IOException e)
		{	
			new FileError( 1, 
				       "Exception in ChunkedDataSource.subblock(DataBlock, ISBounds, ISBounds)::" + e );
		}
	}
	
	/**
	 * Offset in dstBlock's values of rod j of the chunk i chunks along the least significant axis
	 * from chunk id, the block holding the chunks of queryBnds from its origin. Rods of one chunk
	 * are not neighbouring rows of the block once the chunk is more than one rod thick on two axes.
	 */
	private int rodOffset(DataBlock dstBlock, ISBounds queryBnds, IndexSpaceID id, int i, int j) {
		int[] c = new int[dimensionality];
		axisOrdering.computeCoords((long) j * chunkRodSize, c, axisOrdering.makeAxisWeights(chunkBounds));
		for (int a = 0; a < dimensionality; a++)
			c[a] += (id.getCoord(a) + (a == leastSignificantAxis ? i : 0) - queryBnds.getLowerArray()[a]) * chunkBounds.getDimension(a);
		return dstBlock.computeOffset(c) * this.numAttributes;
	}

	public void datum( Datum datum, IndexSpaceID did, FieldIDMapper fmap) {
		new IllegalArgumentError(0,
			   "ChunkedDataSource.datum( Datum, ISID, FIM) not implemented ");
	}

	protected void loadChunk(long chunkIndex, Values data) {

		// Example: chunk index 5 with 32-byte chunks starts at byte 160.
		long fileOffset = this.chunkByteSize * chunkIndex;
		allocateBuffer(this.chunkByteSize);
		
		ByteBuffer byteBuffer = getBuffer();
		int bytesInBuffer = (int) byteBuffer.limit();
		int bytesToRead = this.chunkByteSize;
		// Reads are capped by the destination's byte size when it is smaller than a chunk.
		if( bytesToRead > data.size() * StorageType.byteSize(data.getStorageType()) ) {
			// Array is smaller than chunk size!
			bytesToRead = data.size() * StorageType.byteSize(data.getStorageType());
			if ( bytesToRead < bytesInBuffer ) {
				bytesInBuffer = bytesToRead;
			}
			new SDBError(2,"loadChunk warning: array smaller than chunk size.");
		} else if ( bytesToRead < data.size() * StorageType.byteSize(data.getStorageType()) ) {
			// Array is larger than chunk size!
			new SDBError(1,"loadChunk error: array larger than chunk size.");
		}
		
		try {
			if (fileOffset != raFile.getFilePointer())
			{
				raFile.seek(fileOffset);
			}

			// Read in bytes from file
			int floatIndex = 0;
			while (bytesToRead > 0 ) {
				// Clear the buffer, ready for new read
				byteBuffer.clear();
		
				// Fills chunk byte array with relevant data
				int bytesRead = fChannel.read(getBuffer()); // According to the API
									    // this will cause
									    // the read pointer
									    // to advance as well.
				if (bytesRead <= 0) new SDBError(2, "ChunkedDataSource.loadChunk: no bytes read from channel???");
				// prepare for reading
				byteBuffer.flip();

				// Is the buffer size large enough to read chunk?
				// Read as much as you can from the buffer.
				if ( bytesInBuffer > bytesToRead ) 
					bytesInBuffer = bytesToRead;

				switch (data.getStorageType()) {
				// Code 2 copies into the byte array and code 8 into the float array. Any other
				// code is reported as not implemented.
				case 2:
					byteBuffer.get(data.getBytes(), floatIndex, bytesInBuffer);
					break;
				case 8:
					byteBuffer.asFloatBuffer().get(data.getFloats(), floatIndex / 4,
							bytesInBuffer / 4);
					break;
				default:
					new SDBError(0,
							"Type not implemented");
				}
				bytesToRead -= bytesInBuffer;
				// Increase index by that much...
				floatIndex += bytesInBuffer;
			}
		} catch ( IOException e ) {
			new SDBError(1, e.toString());
		}
	}

	// Convenience method to return number of chunks available in dataset
	public int numOfChunks() {
		// Number of chunks, e.g. 4x4x4 partitions gives 64.
		return chunkingPartition.getPartitioningBounds().volume();
	}

	/**
	 * Main method to test ChunkedDataSource.
	 */
	public static void main(String[] args) {

		// Create a PhysicalDataSource to perform the comparison against the
		// ChunkedDataSource
		PhysicalDataSource ds2;
		
		System.out.println("********************************************************\n\n\n\n");
		RecordDescriptor rec2;

		ds2 = (PhysicalDataSource) create("foo",
				"testdata/simplefile.bin.xml");
		

		ds2.activate();

		rec2 = ds2.getRecordDescriptor();
		System.out.println("rec1 " + rec2);
		System.out.println("ds1 " + ds2);
		
		AxisOrdering order2 = ((BinaryFileDataSource) ds2).getAxisOrdering();

		// Partition in chunks
		// Construct the parameters for the chunked dataset
		int[] lower6 = { 0, 0, 0};
		int[] upper6 = { 2, 2, 2};
		
		
		ISBounds tbounds4;
		
		int [] partSpaceBounds2 = {4, 4, 4};
		
		ChunkedDataSource chunkingsource2;
	    chunkingsource2 = new ChunkedDataSource("foo", new ISBounds(partSpaceBounds2),ds2.getBounds(),
						  "testdata/simplefile.bin", order2, rec2);
				
		System.out.println(" new chunked Datasource is : " + chunkingsource2);
		
		
		tbounds4 = new ISBounds(new IntegerIndexSpaceID(lower6),
							new IntegerIndexSpaceID(upper6));
		chunkingsource2.activate();
		
		
		System.out.println(" ******************************************\n" +
				"********** chunking tests**********************\n");
		
		int [] partSpaceBounds3 = {4, 4, 4};
		
		ChunkedDataSource chunkingsource3;
		chunkingsource3 = new ChunkedDataSource("foo", new ISBounds(partSpaceBounds3), ds2.getBounds(),
				  							"testdata/simplefile.bin", order2, rec2);
		chunkingsource3.activate();
		
		System.out.println(" chunkingsource3 " + chunkingsource3);

		int[] lower7 = { 0, 0, 0};
		int[] upper7 = { 5, 5, 5};
		tbounds4 = new ISBounds(new IntegerIndexSpaceID(lower7),
							new IntegerIndexSpaceID(upper7));

		BasicBlock theBlock = new BasicBlock(tbounds4,
						     rec2);
		BasicBlock theBlock1 = new BasicBlock(tbounds4,
      		    					rec2);
		BasicBlock theBlock2 = new BasicBlock(tbounds4,
       	                           rec2);
		BasicBlock theBlock3 = new BasicBlock(tbounds4,
                                   rec2);
		BasicBlock theBlock4 = new BasicBlock(tbounds4,
	                               rec2);
		
		//test the chunking source
		chunkingsource3.setMaxGapSize(20L);
		chunkingsource3.subBasicBlock(theBlock, tbounds4, tbounds4);
		System.out.println(theBlock);
		System.out.println(" ************ number of reads :" + chunkingsource3.getReadCounter());		
		System.out.println(" ******************************************\n" +
				"************************************\n");

		chunkingsource3.resetReadCounter();
		chunkingsource3.setMaxGapSize(2L);
		chunkingsource3.subBasicBlock(theBlock1, tbounds4, tbounds4);
		System.out.println(theBlock1);
		System.out.println(" ************ number of reads :" + chunkingsource3.getReadCounter());
		chunkingsource3.subBasicBlock(theBlock4, tbounds4, tbounds4);
		System.out.println(theBlock4);


		// Display final results
		System.out.println(" ******************************************\n" +
				"********** bfds tests**************************\n");		
		ds2.setMaxGapSize(20L);
		ds2.subBasicBlock(theBlock2, theBlock.getBounds(), tbounds4);
		System.out.println(theBlock2);
		System.out.println(" number of reads :" + ds2.getReadCounter());

		ISIterator iter = new ISIterator( ds2.getBounds(), ds2.getAxisOrdering() );
		iter.init();
		for ( int i =0; i<10; i++) {
			iter.next();
			System.out.println(ds2.datum(iter));
		}	
		
		System.out.println(" ******************************************\n" +
		"************************************\n");
		ds2.resetReadCounter();
		ds2.setMaxGapSize(0L);
		ds2.subBasicBlock(theBlock3, theBlock.getBounds(), tbounds4);
		System.out.println(theBlock3);
		System.out.println(" number of reads :" + ds2.getReadCounter());
		ds2.resetReadCounter();
		ds2.setMaxGapSize(0L);
		ds2.subblock(theBlock4, theBlock.getBounds(), tbounds4);
		System.out.println(theBlock4);
		System.out.println(" number of reads :" + ds2.getReadCounter());
	}

	
	void subBasicBlock( BasicBlock dstBlk, ISBounds dstBnds,
			ISBounds srcBnds ) {
		// The rod copies need the block's rods contiguous, as in the chunks; a block of another
		// ordering is filled through one in this source's ordering.
		if (dstBlk.getAxisWeight(leastSignificantAxis) != 1) {
			BasicBlock tmp = new BasicBlock(srcBnds.copyToOrigin(), recordDesc, axisOrdering);
			subBasicBlock(tmp, tmp.getBounds(), srcBnds);
			tmp.subblock(dstBlk, dstBnds, tmp.getBounds());
			return;
		}
		// A gap size of zero or less, or non-float data, selects the gapless path; anything else
		// selects the gapped path.
		if ( maxGapSize <= 0 || dstBlk.getStorageType() != 8 ) {
			noGapSubBlock( dstBlk, dstBnds, srcBnds );
		} else {
			gappedSubBlock( dstBlk, dstBnds, srcBnds );
		}
	}
	
	/**
	 * Gapless subBasicBlock method.
	 * 
	 * Note: even though there is a gap between each chunk, a pure query will be
	 * performed here since the assumption is that every bit read by this function
	 * is contiguous.
	 */	
	private void noGapSubBlock(BasicBlock dstBlock, ISBounds dstBounds, ISBounds srcBounds)
	{
		ISBounds partSpaceQueryBnds = chunkingPartition.map(srcBounds);
		ISIterator iter = this.iter;
		iter.setBounds(partSpaceQueryBnds);
	
		int storageType = dstBlock.getStorageType();
		
		int partRodSize = partSpaceQueryBnds.getDimension(leastSignificantAxis);
		if (!allocateBuffer(partRodSize*this.chunkByteSize)) {
			// When the full rod of chunks does not fit in the buffer, partRodSize shrinks to the
			// number of whole chunks that do fit.
			partRodSize = getBufferSize()/this.chunkByteSize;
			int[] rodSteps = steps.clone();
			rodSteps[leastSignificantAxis] = partRodSize;
			iter = new ISIterator(partSpaceQueryBnds, axisOrdering, rodSteps);
		}
		
		long fileOffset = 0;
		int dstOffset = 0;
		
		
		
		try
		{
			iter.init();
			while (iter.valid())
			{
				// Each step reads partRodSize consecutive chunks starting at this chunk.
				long chunkOffset = AxisOrdering.computeOffset(iter, partSpaceAxisWeights);
				fileOffset = chunkOffset*this.chunkByteSize;
				if (fileOffset != raFile.getFilePointer())
				{
					raFile.seek(fileOffset);
				}

				getBuffer().clear();
				int bytesRead = fChannel.read(getBuffer());
				// These counters let callers compare how many reads each strategy issued.
				readCounter += 1L;
				readLength += bytesRead;
			   
				// Resets the position to 0 so the copies start at the first byte read.
				getBuffer().clear();
				for (int i=0; i<partRodSize && iter.getCoord(leastSignificantAxis) + i < partSpaceQueryBnds.getLowerArray()[leastSignificantAxis] + partSpaceQueryBnds.getDimension(leastSignificantAxis); i++) {
					for (int j=0; j< this.numChunkRods; j++)
					{	
						dstOffset = rodOffset(dstBlock, partSpaceQueryBnds, iter, i, j);
						switch(storageType) {
							case 2:
								getBuffer().get(dstBlock.getBytes(), dstOffset,
										chunkRodLength);
								break;
							case 8:
								getBuffer().asFloatBuffer().get(dstBlock.getFloats(),
										dstOffset, chunkRodLength);
								getBuffer().position(getBuffer().position() + 4 * chunkRodLength);
								break;
							default:
								new SDBError( 0,
										"Type not implemented" );
						}
					}
				}
				iter.next();
			}
			
		}
		catch (Exception e)
		{	
			new SDBError( 1, e.toString() );
		}
	}
	

	void subBasicBlock( BasicBlock dstBlk, ISBounds dstBnds,
			ISBounds srcBnds, RecordSpec recSpec ) {
		new SDBError( 2, "RecordSpec subblock not implemented.");
	}


	void subBasicBlock( BasicBlock dstBlk, ISBounds dstBnds,
			ISBounds srcBnds, FieldIDMapper mp) {
		new SDBError( 2, "FieldIDMapper subblock not implemented.");
	}

	
	
	/**
	 * Super generic "read a dense subblock (the srcBounds) from the data
	 * source, and convert it to the indicated specification (specified by the
	 * dstBounds) and put in the dstBlock for return.
	 * 
	 * @param dstBlock
	 *            the block that receives the selected data.
	 * @param dstBounds
	 *            specification for the selected data
	 * @param srcBounds
	 *            the region of the data source to read
	 * @param mp
	 *            a fieldID mapper linking fields of this data source to fields
	 *            of the dstBlock.
	 */
	public void subblock(DataBlock dstBlock, ISBounds dstBounds,
			ISBounds srcBounds, FieldIDMapper mp) {
		// Must be activated first, because the reads use the open file and channel.
		checkActivated();

		// A null mapper with a BasicBlock is the only combination that reads data here. The other
		// overloads only report an error.
		if( (mp == null) && (dstBlock instanceof BasicBlock) ) {
			/* For folks with nothing better to work on:  this method
			 *   might be opportunistically extended to all dstBlock to be
			 *   a BasicBlock with set bounds equal to the srcBounds.
			 */
			subBasicBlock( (BasicBlock) dstBlock, dstBounds, srcBounds );
		} else if ( dstBlock instanceof BasicBlock ) {
			subBasicBlock((BasicBlock) dstBlock, dstBounds, srcBounds, mp );
		} else if (dstBlock instanceof CompositeBlock) {
			subCompositeBlock((CompositeBlock) dstBlock, dstBounds, srcBounds,
					mp );
		} else {
			new SDBError(1, "Unsupported DataBlock type: "
					+ dstBlock.getClass().getName());
		}
	}

	void subCompositeBlock( CompositeBlock dstBlk, ISBounds dstBnds,
			ISBounds srcBnds ) {
		new SDBError( 2, "RecordSpec subblock not implemented.");
	}

	void subCompositeBlock( CompositeBlock dstBlk, ISBounds dstBnds,
			ISBounds srcBnds, RecordSpec recSpec ) {
		new SDBError( 2, "RecordSpec subblock not implemented.");
	}

	void subCompositeBlock( CompositeBlock dstBlk, ISBounds dstBnds,
			ISBounds srcBnds, FieldIDMapper mp ) {
		new SDBError( 2, "FieldIDMapper subblock not implemented.");
	}


}
