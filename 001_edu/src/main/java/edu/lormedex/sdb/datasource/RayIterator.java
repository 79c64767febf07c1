/*
 * Walks sample points along a straight segment from begin to end in fixed-length steps. At each
 * point it reads one datum when the block size is 1x1x1, and otherwise a block of data around the
 * point. The constructor sizes the results array and the step vector. init() must be called first;
 * it reads the sample at begin. Each next() then advances and reads until the array is full, with
 * current and index acting as the shared cursor.
 */
package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.SDBIterator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/*
 * RayIterator
 * 
 * This iterator moves along a ray-cast lines
 * from start to end, taking step-sized steps each iteration,
 * reading blocks for each step.
 */
public class RayIterator implements SDBIterator {
	public final TransferFunction getTransferFunction()
	{
		return transferFunction;
	}
	public Point3d getBeginPoint()
	{
		return begin;
	}
	public Point3d getOriginalBeginPoint()
	{
		return begin;
	}
	public Point3d getCurrentPoint()
	{
		return current;
	}
	public Point3d getEndPoint()
	{
		return end;
	}
	public Point3d getOriginalEndPoint()
	{
		return end;
	}
	public Vector3d getLineNormal()
	{
		return normal;
	}
	public int getCurrentElementIndex()
	{
		return index;
	}
	public Object getCurrentElement()
	{
		return blocks[index];
	}
	public int getNumberOfElements()
	{
		return blocks.length;
	}
	public double getStep()
	{
		return step;
	}
	private static Vector3d calculateNormal( double beginX, double beginY, double beginZ,
									   double endX, double endY, double endZ )
	{
		// Returns a vector perpendicular to the segment, not normalized: (1,0,-dx/dz) dotted with
		// (dx,dy,dz) is 0, and when dz is 0, (0,0,1) is perpendicular to any (dx,dy,0).
		if( beginZ != endZ )
			return new Vector3d( 1, 0, -(endX-beginX)/(endZ-beginZ) );
		else
			return new Vector3d( 0, 0, 1 );
	}
	private void read()
	{
		index++;
		if( voxelBlock )
			readDatum();
		else
			readBlock();
	}
	/**
	 * Rounds the current point to the nearest voxel, so 2.6 reads index 3.
	 */
	private void readDatum()
	{
		IntegerIndexSpaceID id = new IntegerIndexSpaceID( (int)Math.round( current.x ),
														  (int)Math.round( current.y ),
														  (int)Math.round( current.z ) );
		blocks[index] = dataSource.datum( id );
	}
	private void readBlock()
	{
		TransferFunction.Block block = new TransferFunction.Block();
		blocks[index] = block;
		ISBounds bounds = new ISBounds( blockSize );

		block.setData( dataSource.createDataBlock( bounds ) );

		int[] lower = { getStart( current.x, blockSize.getCoord(0) ),
						getStart( current.y, blockSize.getCoord(1) ),
						getStart( current.z, blockSize.getCoord(2) ) };
		int[] upper = { lower[0] + blockSize.getCoord(0) - 1,
						lower[1] + blockSize.getCoord(1) - 1,
						lower[2] + blockSize.getCoord(2) - 1 };
		bounds.assign( lower, upper );
		
		dataSource.subblock( block.getData(), bounds );

		// Keeps the fractional position inside the lower voxel, so the block can be interpolated
		// later.
		block.setRatios( current.x - Math.floor(current.x),
						 current.y - Math.floor(current.y),
						 current.z - Math.floor(current.z) );
	}
	/**
	 * An odd size centres the block on the rounded value: size 3 at 5.4 gives 4..6. An even size
	 * puts the value between the two middle samples: size 4 at 5.4 gives 5-2+1=4, so 4..7.
	 */
	private int getStart( double val, int size )
	{
		if( (size&1)==1 )
			return (int)Math.round(val) - (size>>1);
		else
			return (int)Math.floor(val) - (size>>1) + 1;
	}
	public RayIterator( DataSource dataSource, 
						Point3d begin, Point3d end,
						IndexSpaceID blockSize, double step )
	{
		this.dataSource = dataSource;
		if( !dataSource.isActivated() )
			dataSource.activate();
		this.transferFunction = TransferFunction.createDefault( dataSource );
		this.begin = begin;
		this.end = end;
		this.blockSize = blockSize;
		if( blockSize.getCoord(0)==1 &&
			blockSize.getCoord(1)==1 &&
			blockSize.getCoord(2)==1 )
			voxelBlock = true;
		normal = calculateNormal( begin.x, begin.y, begin.z,
									  end.x, end.y, end.z );
		this.step = step;
		stepVector = new Vector3d( end.x-begin.x, end.y-begin.y, end.z-begin.z );
		stepVector.normalize();
		stepVector.scale( step );
		// Counts the samples including begin: distance 10 with step 3 gives floor(3.33)+1=4, at 0,
		// 3, 6 and 9.
		int blocksCount = (int)Math.floor( begin.distance( end ) / step ) + 1;
		if( voxelBlock )
			blocks = new Datum[blocksCount];
		else
			blocks = new TransferFunction.Block[blocksCount];
	}
	/* Iterator Interface Methods */
	public void init()
	{
		// Copies begin because next() mutates current in place; read() moves index from -1 to 0.
		current = new Point3d( begin );
		read();
	}
	public boolean next()
	{
		current.add( stepVector );
		// Checked after advancing but before reading, so reading stops once the last slot has been
		// filled.
		boolean valid = valid();
		if( valid ) read();
		return valid;
	}
	public boolean valid()
	{
		return ( index < blocks.length-1 );
	}
	public void end()
	{
	}
	/* END Iterator Interface Methods */
	private Point3d begin;
	private Point3d end;
	private Point3d current;
	private Vector3d normal;
	private Vector3d stepVector;
	private double step;
	private IndexSpaceID blockSize;
	private boolean voxelBlock;
	/**
	 * Holds Datum entries in voxel mode and TransferFunction.Block entries otherwise.
	 */
	private Object[] blocks;
	private int index = -1;
	private DataSource dataSource;
	private TransferFunction transferFunction;
}
