package selection;

import edu.lormedex.sdb.common.RecordSpec;
import edu.lormedex.sdb.datasource.DataBlock;
import edu.lormedex.sdb.datasource.DataCollection;
import edu.lormedex.sdb.datasource.ISBounds;
import edu.lormedex.sdb.datasource.ISIterator;

public class ErrorRegionReconstructor implements Reconstructor
{

	//in levels
	private int dataResolution = 1;

	private int pointDist;

	private ErrorRegionInterpolator interpolator = null;

	public ErrorRegionReconstructor (int dataResLevel)
	{
		dataResolution = dataResLevel;
		// This is the spacing between kept samples, so level 1 gives 2 and each cell spans 3
		// points.
		pointDist = (int)Math.pow(2, dataResolution);
		interpolator = new ErrorRegionInterpolator();

	}


	@Override
	public float[][][] reconstruct(float[][][] original)
	{
		int dimz = original.length;
		int dimy = original[0].length;
		int dimx = original[0][0].length;

		float [][][] result = new float[dimz][dimy][dimx];

		// A cell is only taken while its far end stays in range. Planes past the last full cell
		// stay zero in result.
		for(int i=0;i+pointDist<dimz;i+=pointDist)
		{
			for(int j=0;j+pointDist<dimy;j+=pointDist)
			{
				for(int k=0;k+pointDist<dimx;k+=pointDist)
				{
					// Neighbouring cells share boundary faces and write the same corner values
					// there.
					result = interpolator.interpolate(original, result, i,j,k,i+pointDist,j+pointDist,k+pointDist);
				}
			}
		}

		return result;
	}


	public DataBlock reconstruct(DataCollection inData, ISBounds base, int resolution, ISBounds region, int attr)
	{
		//Above region limits in base coordinates
		//region follows index space and has no datatype structure

		int[] outSizes = region.getDimensionsArray();
		ISBounds outBounds = new ISBounds(outSizes);
		RecordSpec rs = new RecordSpec(new int[] {attr});
		DataBlock outBlock = inData.createDataBlock(outBounds,rs);
		ISIterator outIter = new ISIterator(outBounds);

		int[] index = new int[3];
		float reconstructedValue = 0;

		for(int i=0;i<outSizes[2]; i++)
		{
			for(int j=0;j<outSizes[1];j++)
			{
				for(int k=0;k<outSizes[0];k++)
				{
					index[0] = i;
					index[1] = j;
					index[2] = k;

					for(int l=0;l<index.length;l++)
					{
						index[l] += region.getLower(l);
					}

					// The support is the cell of the point itself, after the region offset.
					ISBounds support = supportForPointAtRes(index,resolution);

					DataBlock d = inData.subblock(support);
					// This scales support in place, and it is then shifted by the lower bound of
					// base.
					support = lowResToBaseCoords(resolution,support);
					support.move(base.getLower());

					// With res 0 every index component is doubled.
					index = lowResToBaseCoords(0, index);
					reconstructedValue = interpolator.interpolate(d, support, index);

					outBlock.setFloat(outIter, 0, reconstructedValue);

					outIter.next();
				}
			}
		}
		return outBlock;
	}

	/**
	 * Given an index in the domain of the data, it determines the corners of the
	 * multiresolution cell that contains this point
	 * In the low resolution index space
	 */
	private ISBounds supportForPointAtRes(int[] point, int res)
	{
		int[] lower = new int[3];
		int[] upper = new int[3];

		for(int i=0;i<point.length;i++)
		{
			// Integer division floors non-negative points, so with res 1 point 5 gives lower 2 and
			// upper 3.
			lower[i] = point[i]/(int)Math.pow(2, res);
			upper[i] = lower[i] + 1;
		}

		return new ISBounds(lower,upper);
	}

	//************************* Coordinate Convertors **************************/

	/**
	 * function to convert a given point from low res index space to base domain,
	 * scaling it in place by 2^(res+1)
	 */
	private int[] lowResToBaseCoords(int res, int[] point)
	{
		for(int i=0;i<point.length;i++)
		{
			// The factor is 2^(res+1), so res 0 doubles and res 1 quadruples. The same array is
			// changed and returned.
			point[i]*= (int)Math.pow(2,res+1);
		}
		return point;
	}

	/**
	 * A function to convert a given range of an ISBounds at a lower resolution
	 * @param res
	 * @param b
	 * @return
	 */
	private ISBounds lowResToBaseCoords(int res, ISBounds b)
	{
		int[] lower = b.getLowerArray();
		int[] upper = b.getUpperArray();

		lower = lowResToBaseCoords(res,lower);
		upper = lowResToBaseCoords(res,upper);

		b.setLower(lower);
		b.setUpper(upper);

		return b;
	}
}
