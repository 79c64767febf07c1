package selection;

import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.datasource.BasicBlock;
import edu.lormedex.sdb.datasource.DataBlock;
import edu.lormedex.sdb.datasource.ISBounds;
import edu.lormedex.sdb.datasource.ISIterator;

import error.ISMapper;
import error.Mapper;

/**
 * Class that takes care of interpolation for the ErrorRegionReconstructor class
 */

public class ErrorRegionInterpolator 
{
	//size of region to interpolate
	private int regionSize;

	//mapper for index space to physical coordinates
	private Mapper indexMapper;

	//reused storage for the 8 corner values when the input block is not 2x2x2
	private float[] buffer;

	/**
	 * Each instance owns one corner buffer that the trilinear interpolate reuses, so one instance
	 * must not serve concurrent calls.
	 */
	public ErrorRegionInterpolator()
	{
		indexMapper = new ISMapper();
		buffer = new float[8];
	}


	/**
	 * Constructor that takes a Mapper
	 */
	public ErrorRegionInterpolator(Mapper m)
	{
		indexMapper = m;
		buffer = new float[8];
	}

	/**
	 * Interpolates between two float numbers
	 * Computes the average by default
	 * @param a
	 * @param b
	 * @return mid point between a and b
	 */
	private float interpolateBetween(float a, float b)
	{
		return (a+b)/2;
	}

	/**
	 * Interpolates a value of an intermediate point between two other points
	 * @param a 
	 * @param b
	 * @param fraction of interpolated point in relation to a and b
	 * @return value of interpolated point
	 */
	private float interpolateBetween(float a, float b, float fraction)
	{
		// This is a linear blend where fraction 0 gives a and 1 gives b. For example, a=2, b=6 and
		// fraction 0.25 give 3.
		return a+(b-a)*fraction;
	}

	/**
	 * Interpolates some number of values between two actual points of certain granularity 
	 * @param a
	 * @param b
	 * @param level
	 * @return
	 */
	//TODO:Could cause some high levels of recursion, but calculate memory space required if needed

	private float[] interpolateAllBetween(float a, float b, int level)
	{
		// The result holds 2^level+1 samples including both ends, so level 2 gives 5 values. Level
		// must be at least 1, because lower levels never reach the base case.
		float[] res = new float[(int)Math.pow(2,level)+1];
		res[0]=a;
		res[res.length-1]=b;
		if(level == 1)
		{
			res[1] = interpolateBetween(a,b);
		}
		else 
		{
			float mid = interpolateBetween(a,b);
			// The length is always odd, so this is the exact centre. For length 5 it is 2.
			int midPoint = (res.length)/2;

			res[midPoint]=mid;

			float[] left = interpolateAllBetween(a,mid,level-1);
			float[] right = interpolateAllBetween(mid,b,level-1);

			// Each half has midPoint+1 entries and only the first midPoint of each are copied. The
			// last entry of right is b, which is already stored at the end.
			for(int i=0;i<midPoint;i++)
			{	
				res[i]=left[i];
				res[midPoint+i]=right[i];
			}
		}
		return res;
	}

	/**
	 * interpolates the cell in X dimension
	 * @param cell
	 * @param x1
	 * @param y1
	 * @param z1
	 * @param x2
	 * @param y2
	 * @param z2
	 */
	private void reconstructX(float [][][] cell,int x1,int y1,int  z1,int x2,int y2,int z2)
	{
		int len = x2-x1;
		float a = cell[z1][y1][x1];
		float b = cell[z1][y1][x2];

		// Only the interior x1+1..x2-1 is written, since the two ends are corners set by the
		// caller. With x1=0 and x2=4 the fractions are 1/4, 2/4 and 3/4.
		for(int i=1;i<len;i++)
		{
			cell[z1][y1][x1+i] = interpolateBetween(a,b,(float)i/(len));
		}
	}

	/**
	 * interpolates the cell in X dimension
	 * @param cell
	 * @param x
	 * @param y
	 * @param z
	 */
	private void reconstructX(float [][][] cell,int x, int y, int z)
	{
		// This spans the whole cell, ending at index regionSize-1, so regionSize must be set by
		// interpolate before this is called.
		int len = regionSize;
		float a = cell[z][y][x];
		float b = cell[z][y][len-1];

		for(int i=1;i<len-1;i++)
		{
			cell[z][y][i] = interpolateBetween(a,b,(float)i/(len-1));
		}
	}

	/**
	 * Interpolates the cell in Y dimension
	 * @param cell
	 * @param x1
	 * @param y1
	 * @param z1
	 * @param x2
	 * @param y2
	 * @param z2
	 */
	private void reconstructY(float [][][] cell,int x1,int y1,int  z1,int x2,int y2,int z2)
	{
		int len = y2-y1;
		float a = cell[z1][y1][x1];
		float b = cell[z1][y2][x1];

		for(int i=1;i<len;i++)
		{
			cell[z1][y1+i][x1] = interpolateBetween(a,b,(float)i/(len));
		}
	}

	/**
	 * Interpolates the cell in Y dimension
	 * @param cell
	 * @param x
	 * @param y
	 * @param z
	 */
	private void reconstructY(float [][][] cell,int x, int y, int z)
	{
		int len = regionSize;
		float a = cell[z][y][x];
		float b = cell[z][len-1][x];

		for(int i=1;i<len-1;i++)
		{
			cell[z][i][x] = interpolateBetween(a,b,(float)i/(len-1));
		}
	}

	/**
	 * Interpolates the cell in Z dimension
	 * @param cell
	 * @param x
	 * @param y
	 * @param z
	 */
	private void reconstructZ(float [][][] cell,int x, int y, int z)
	{
		int len = regionSize;
		float a = cell[z][y][x];
		float b = cell[len-1][y][x];

		for(int i=1;i<len-1;i++)
		{
			cell[i][y][x] = interpolateBetween(a,b,(float)i/(len-1));
		}
	}

	/**
	 * Interpolates the cell in Z dimension
	 * @param cell
	 * @param x1
	 * @param y1
	 * @param z1
	 * @param x2
	 * @param y2
	 * @param z2
	 */
	private void reconstructZ(float [][][] cell,int x1, int y1,int z1,int x2, int y2, int z2)
	{
		int len = z2-z1;
		float a = cell[z1][y1][x1];
		float b = cell[z2][y1][x1];

		for(int i=1;i<len;i++)
		{
			cell[z1+i][y1][x1] = interpolateBetween(a,b,(float)i/(len));
		}
	}

	/**
	 * Sets the region size from the given cell and returns an empty cell of the same size
	 * @param actual
	 * @return
	 */
	public float[][][] interpolate(float [][][] actual)
	{

		// The array is taken as a cube and only its z length is read.
		regionSize = actual.length;

		int zLen = regionSize;
		int yLen = regionSize;
		int xLen = regionSize;

		float [][][] result = new float [zLen][yLen][xLen];

		return result;


	}

	public float[][][]interpolate(float[][][] actual, float[][][] result)
	{

		// The array is taken as a cube and only its z length is read.
		regionSize = actual.length;

		int zLen = regionSize;
		int yLen = regionSize;
		int xLen = regionSize;

		// Only the eight corners come from actual, and every other value is derived from them.
		result[0][0][0] = actual[0][0][0];
		result[0][0][xLen-1] = actual[0][0][xLen-1];
		result[0][yLen-1][0] = actual[0][yLen-1][0];
		result[0][yLen-1][xLen-1] = actual[0][yLen-1][xLen-1];
		result[zLen-1][0][0] = actual[zLen-1][0][0];
		result[zLen-1][0][xLen-1] = actual[zLen-1][0][xLen-1];
		result[zLen-1][yLen-1][0] = actual[zLen-1][yLen-1][0];
		result[zLen-1][yLen-1][xLen-1] = actual[zLen-1][yLen-1][xLen-1];

		// The order matters. The four x edges come first, then y lines on both z faces, then z
		// lines through every (x,y). Each pass reads what the previous pass filled.
		reconstructX(result, 0,0,0);
		reconstructX(result, 0,yLen-1,0);
		reconstructX(result, 0,0,zLen-1);
		reconstructX(result, 0,yLen-1, zLen-1);

		for(int i=0;i<xLen;i++)
		{
			reconstructY(result, i,0,0);
			reconstructY(result, i,0,zLen-1);
		}

		for(int i=0;i<xLen;i++)
		{
			for (int j=0; j<yLen; j++)
			{
				reconstructZ(result,i,j,0);
			}
		}

		return result;
	}




	/**
	 * A function that interpolates a cell dimensions of x2-x1+1 with the original values at the corner
	 * of the cell - (x1,y1,z1),(x2,y2,z2), etc
	 */
	public float[][][] interpolate(float [][][] actual, float [][][] result, int x1,int y1,int  z1,int x2,int y2,int z2)
	{	
		// Lengths include both ends, so x1=0 and x2=4 give 5 samples.
		int zLen = z2-z1+1;
		int yLen = y2-y1+1;
		int xLen = x2-x1+1;

		result[z1][y1][x1] = actual[z1][y1][x1];
		result[z1][y1][x2] = actual[z1][y1][x2];
		result[z1][y2][x1] = actual[z1][y2][x1];
		result[z1][y2][x2] = actual[z1][y2][x2];

		result[z2][y1][x1] = actual[z2][y1][x1];
		result[z2][y1][x2] = actual[z2][y1][x2];
		result[z2][y2][x1] = actual[z2][y2][x1];
		result[z2][y2][x2] = actual[z2][y2][x2];

		// This uses the same x, then y, then z order as the whole-cell version, limited to the
		// given bounds.
		reconstructX(result, x1,y1,z1,x2,y1,z1);
		reconstructX(result, x1,y2,z1,x2,y2,z1);
		reconstructX(result, x1,y1,z2,x2,y1,z2);
		reconstructX(result, x1,y2,z2,x2,y2,z2);

		for(int i=0;i<xLen;i++)
		{
			reconstructY(result, x1+i,y1,z1,x1+i,y2,z1);
			reconstructY(result, x1+i,y1,z2,x1+i,y2,z2);
		}

		for(int i=0;i<xLen;i++)
		{
			for (int j=0; j<yLen; j++)
			{
				reconstructZ(result,x1+i,y1+j,z1,x1+i,y1+i,z2);
			}
		}

		return result;
	}

	/**
	 * A one-dimensional interpolation function that takes a value, a location of the value, a connected value
	 * and its location to return a value in between
	 */
	public float interpolate1d(float v1, float p1, float v2, float p2, float p3)
	{
		// This interpolates linearly at p3 between (p1,v1) and (p2,v2). For example, v1=0 at 0,
		// v2=10 at 4 and p3=1 give 2.5. Equal p1 and p2 give v1, as both samples share one position.
		if(p2 == p1)
		{
			return v1;
		}
		float result = v1*((p2-p3)/(p2-p1)) + v2*((p3-p1)/(p2-p1));
		return result;
	}

	/**
	 * Implementation of trilinear interpolation 
	 * Interpolation is computed on values with the shape 2x2x2
	 * @param values
	 * @param base
	 * @param point
	 * @return interpolated value
	 */
	public float interpolate(DataBlock values, ISBounds base, int[] point) {
		int[] index = {0,0,0};

		// The point and both corners of base are mapped, so the weights use mapped distances
		// rather than raw indices.
		float[] pCoords = indexMapper.map(point);
		// index is reused for the lower and then the upper corner, and each is mapped before it is
		// overwritten.
		base.copyLowerArray(index);
		float[] lCoords = indexMapper.map(index);
		base.copyUpperArray(index);
		float[] uCoords = indexMapper.map(index);

		float[] vals = values.getFloats();
		float[] corners;
		// Corners follow x-fastest order: bit 0 of the position is x, bit 1 is y and bit 2 is z,
		// matching the pairs blended below.
		if(vals.length == 8)
		{
			corners = vals;
		}
		else if(vals.length == 1)
		{
			// A single sample has nothing to blend with.
			return vals[0];
		}
		else
		{
			//expand a degenerate block to 8 corners by duplicating values along the flat dimension
			corners = buffer;
			int[] dims = values.getDimensionsArray();
			if(dims[0] == 1)
			{
				// Corners 4..7 repeat 0..3, so both halves along bit 2 are equal.
				for(int i=0;i<corners.length;i++)
				{
					corners[i] = vals[i%4];
				}
			}
			else if(dims[1] == 1)
			{
				for(int i=0;i<corners.length;i++)
				{
					// For i=0..7 this reads vals 0,1,0,1,2,3,2,3, duplicating along bit 1.
					corners[i] = vals[2*(i/4) + i%2];
				}
			}
			else
			{
				for(int i=0;i<corners.length;i++)
				{
					// For i=0..7 this reads vals 0,0,1,1,2,2,3,3, duplicating along bit 0.
					corners[i] = vals[i/2];
				}
			}
		}
		// The x pairs collapse first, then y, then z.
		float v00x = this.interpolate1d(corners[0], lCoords[2], corners[1], uCoords[2], pCoords[2]);
		float v01x = this.interpolate1d(corners[2], lCoords[2], corners[3], uCoords[2], pCoords[2]);
		float v10x = this.interpolate1d(corners[4], lCoords[2], corners[5], uCoords[2], pCoords[2]);
		float v11x = this.interpolate1d(corners[6], lCoords[2], corners[7], uCoords[2], pCoords[2]);

		float v0yx = this.interpolate1d( v00x, lCoords[1], v01x, uCoords[1], pCoords[1]);
		float v1yx = this.interpolate1d(v10x, lCoords[1], v11x, uCoords[1], pCoords[1]);

		float vzyx = this.interpolate1d(v0yx, lCoords[0], v1yx, uCoords[0], pCoords[0]);

		return vzyx;
	}

	/**
	 * This fills a 2x2x2 block with 0..7 in iterator order and interpolates one point inside a
	 * 10x20x30 base.
	 */
	public static void main(String[] args)
	{


		int[] dims = {2,2,2};
		ISBounds bounds = new ISBounds(dims);

		RecordDescriptor rd = new RecordDescriptor('f' , 1);


		DataBlock block = new BasicBlock(bounds,rd);

		ISIterator values = new ISIterator(bounds);
		float v = 0;
		while(values.valid())
		{
			block.setFloat(values, 0, v);
			values.next();
			v++;
		}

		int[] baseDims = {10,20,30};

		ISBounds base = new ISBounds(baseDims);
		int[] point = {3,17,19};

		ErrorRegionInterpolator e = new ErrorRegionInterpolator();
		
		

		float result = e.interpolate(block, base, point);

		
		System.out.println(result);

	}
}
