package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.IllegalArgumentError;
import edu.lormedex.sdb.common.InternalFaultError;
import edu.lormedex.sdb.common.RecordDescriptor;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

/**
 * Reads records from a binary file through a read-only RandomAccessFile and its channel;
 * subclasses decide how records are laid out.
 */
public abstract class BinaryFileDataSource extends PhysicalDataSource {

	protected RandomAccessFile raFile;
	protected FileChannel fChannel;

	/** An array of steps/increments in each axis based on axis ordering and bounds of the
	 * rod. */
	protected int[] steps;

	/** Keep track of origin's least significant axis. */
	protected int leastSignificantAxis;

	/** store size of this data set's record */
	protected int recordByteSize;
	protected int recordNumFields;
	protected Datum tempDatum;

	/** A point-order data source safely uses iterCopy; whereas an attribute-order data source safely
	 * uses bufferIterCopy. */
	protected IntegerIndexSpaceID iterCopy, bufferIterCopy;

	protected IndexSpaceID dimensions;
	protected IndexSpaceID bufferUpper;


	protected long iniOffset;

	/** The number of elements in the rod in the LSB.  Other views should initialize this
	 * value once since the dimensions of the data source don't change once it has been created
	 * and before readRod is called.
	 */
	protected int srcRodSize;
	/** The number of bytes in a rod, the product of the srcRodSize times the record byte size.Other views should initialize this
	 * value once since the dimensions of the data source don't change once it has been created
	 * and before readRod is called.
	 */
	protected int srcRodByteSize;


	public BinaryFileDataSource(String name, FDLDescriptor fdl)
	{
		// The FDL form passes the data file URL and offset 0.
		this( name, fdl.getRecordDescriptor(), fdl.getBounds(), fdl.getAxisOrdering(), fdl.getDataFileURL(), fdl.endianness );
	}

	public BinaryFileDataSource(String name, RecordDescriptor recordDesc, ISBounds theBounds, 
			AxisOrdering ordering, String URL, ByteOrder endian) {
		this( name, recordDesc, theBounds, ordering, URL, endian, 0 );
	}

	public BinaryFileDataSource(String name, RecordDescriptor recordDesc, ISBounds theBounds, 
			AxisOrdering ordering, String URL, ByteOrder endian, int offset) {
		super( name, recordDesc, theBounds, ordering, URL );

		this.recordByteSize = recordDesc.byteSize();
		recordNumFields = recordDesc.size();
		tempDatum = this.recordDesc.createDatum();
		this.endian = endian;

		int d = dim();

		this.dimensions = theBounds.getDimensions();
		this.leastSignificantAxis = axisOrdering.getLeastSignificantAxis();

		// Steps need dimensions and axisOrdering, so this runs after the superclass constructor
		// has set the ordering.
		this.setSteps();

		 iterCopy = new IntegerIndexSpaceID( new int[ d ] );
		 bufferIterCopy = new IntegerIndexSpaceID( new int[ d ] );
		 bufferUpper = new IntegerIndexSpaceID( new int[ d ] );
	
		iniOffset = offset;
		// Rod length is the extent along the least significant axis. Example: extent 10 with
		// 12-byte records gives 120 bytes.
		srcRodSize = theBounds.getDimensions().getCoord( leastSignificantAxis );
		srcRodByteSize = srcRodSize * recordDesc.byteSize();
	
	 }

	@Override
	public void activate() {
		super.activate();
		try {
			// The URL string is opened as a local file path in read mode. On failure a FileError
			// is created and raFile stays unset.
			raFile = new RandomAccessFile( getURL(), "r");
			fChannel = raFile.getChannel();
		} catch ( IOException e ) {
			new FileError(1,"Error opening RandomAccessFile: " + e);
		}
	}

	@Override
	public void deactivate() {
		super.deactivate();
		// Any exception on close is ignored, including when activate never opened the channel.
		try {
			fChannel.close();
			raFile.close();
			raFile = null;
		} catch ( Exception e ) {}
	}

	/** Set the offset of the very beginning of the file from the origin of the first data point. */
	public void setFileOffset(long offset) {
		iniOffset = offset;
	}

	/** Get the offset of the very beginning of the file from the origin of the first data point. */
	public long getFileOffset() {
		return iniOffset;
	}

	/**
	 * Every axis but the one at ordering position d-1 gets step 1; that axis gets its own extent.
	 * Example: dimensions 10x20 with axis 1 last gives steps 1 and 20.
	 */
	private void setSteps() {
		int d = dim();

		this.dimensions = bounds.getDimensions();
		this.steps = new int[ d ];

		for ( int i = 0; i < d - 1; i++ )
			steps[ axisOrdering.getAxis(i) ] = 1;

		steps[ axisOrdering.getAxis( d - 1 ) ] = dimensions.getCoord( axisOrdering.getAxis( d - 1 ) );
	}

	@Override
	public void setAxisOrdering(AxisOrdering newOrder) {
		super.setAxisOrdering(newOrder);

		// Steps depend on the ordering, so they must be recomputed whenever it changes.
		this.setSteps();
	}

	/** @todo Add more types, e.g. longs, unsigned etc */
	protected void setDatum(int i, int storageType, Datum datum, ByteBuffer buffer) {
		// Each code consumes 1, 2, 4, 4 or 8 bytes from the buffer, decoded in the buffer's byte
		// order. An unknown code consumes nothing.
		switch ( storageType ) {
		case 2:
			datum.setByte( i, buffer.get() );
			break;
		case 5:
			datum.setShort( i, buffer.getShort() );
			break;
		case 7:
			datum.setInt( i, buffer.getInt() );
			break;
		case 8:
			datum.setFloat( i, buffer.getFloat() );
			break;
		case 9:
			datum.setDouble( i, buffer.getDouble() );
			break;
		default:
			new InternalFaultError(0,"Unsupported storage type code in BinaryFileDataSource.readValue:" + storageType);
		}
	}

	/** @todo Add more types, e.g. longs, unsigned etc */
	private void setByteArray(byte[] bytes, int index, int storageType, byte[] destArray, int destIndex) {
		int i;
		// Raw bytes are copied without reordering. index and destIndex advance only locally, so
		// the caller must advance its own offsets.
		switch ( storageType ) {
		case 2:
			destArray[ destIndex++ ] = bytes[ index++ ];
			break;
		case 5:
			for(i=0; i<2; i++)
				destArray[ destIndex++ ] = bytes[ index++ ];
			break;
		case 7:
			for(i=0; i<4; i++)
				destArray[ destIndex++ ] = bytes[ index++ ];
			break;
		case 8:
			for(i=0; i<4; i++)
				destArray[ destIndex++ ] = bytes[ index++ ];
			break;
		case 9:
			for(i=0; i<8; i++)
				destArray[ destIndex++ ] = bytes[ index++ ];
			break;
		default:
			new IllegalArgumentError(0,"Unsupported storage type code in BinaryFileDataSource.readValue:" + storageType);
		}
	}


	@Override
	public String toString() {
		StringBuffer result = new StringBuffer( "BinaryFileDataSource: raFile=" );
		result.append( raFile );
		result.append( "\n" );
		if ( endian.equals( ByteOrder.BIG_ENDIAN ) )
			result.append( "            format=big-endian\n" );
		else
			result.append( "            format=little-endian\n" );
		result.append( super.toString() );
		return new String( result );
	}

	@Override
	public boolean equals(Object o) {
		if ( !( o instanceof BinaryFileDataSource ) ) return false;
		BinaryFileDataSource d = (BinaryFileDataSource)o;
		// Equality also requires the same byte order.
		return endian.equals( d.endian ) && super.equals( d );
	}

	/** Not implemented. */
	@Override
	public int hashCode() {
		throw new UnsupportedOperationException("Not yet implemented");
	}


	/** This method returns an unsigned binary string representation of the lower fieldWidth bits
	 *  of an integer value.
	 */
	private static String toBinaryString(int value, int fieldWidth) {
		// Example: fieldWidth 4 gives mask 15, so value 4 yields "100" padded to "0100".
		int mask = (int) ( java.lang.Math.pow(2.0,fieldWidth) - 1.0 );
		value = value & mask;
		String binaryString = Integer.toBinaryString( value );

		int numPadChars = fieldWidth - binaryString.length();
		for( int i=0; i<numPadChars; i++)
			binaryString = '0' + binaryString;

		return binaryString;		
	}

	/** A factory method for creating objects that behave differently depending on how the data set
	 * is organized, e.g. point-order or attribute-order
	 */
	static BinaryFileDataSource createBinaryFileDataSource(String name, RecordDescriptor recordDesc, ISBounds theBounds, 
			AxisOrdering ordering, String URL, ByteOrder endian, int dataOrder) {

		// Only 0 selects point order; every other value selects attribute order.
		if( dataOrder == 0 ) {
			return new PointOrderBFDS(name, recordDesc, theBounds, ordering, URL, endian);
		}
		else 
			return new AttributeOrderBFDS(name, recordDesc, theBounds, ordering, URL, endian);
	}

	private static void printArray(int[][] array) {
		for( int i=0; i < array.length; i++ ) {
			System.out.print( "[" );
			// Every row is printed with the width of row 0, so rows must all be that length.
			for( int j=0; j < array[0].length; j++ )
				System.out.print( array[i][j] + " " );
			System.out.println( "]" );
		}
	}

	private static void printArray_oneD(int[] array) {
		System.out.print( "[" );
		for( int i=0; i < array.length; i++ )
			System.out.print( array[i] + " " );
		System.out.println( "]" );
	}



	public static void main (String[] args) {
		int[] oneD = { 0, 1 };
		int[][] twoD = { {0, 1}, {2, 3} };
		printArray_oneD( oneD );
		printArray( twoD );

		BinaryFileDataSource.toBinaryString( 4, 4);

		BinaryFileDataSource bfds = new AttributeOrderBFDS(null, null, null, null, null, ByteOrder.BIG_ENDIAN);

		bfds.setByteArray( (byte[])null, 0, 0, (byte[])null, 0 );

	}


}
