package selection;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.datasource.AxisOrdering;
import edu.lormedex.sdb.datasource.DataBlock;
import edu.lormedex.sdb.datasource.FDLDescriptor;
import edu.lormedex.sdb.datasource.ISBounds;
import edu.lormedex.sdb.datasource.ISBoundsIterator;
import edu.lormedex.sdb.datasource.ISIterator;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Abstract class to write various types of errors
 *
 */
public abstract class ErrorWriter
{
	//Number of levels
	private int resLevel, errorResLevel, maxSlices;
	
	//Size of cube used to calculate error
	private int regionSize; 
	
	//The file where the result will be written, one file per level
	private DataSetWriter errorFile;
	
	//A reconstructor object
	private Reconstructor reconstuctor;

	/**
	 * Basic constructor for the error writer
	 * @param name
	 * @param level
	 * @param errorLevel
	 * @throws FileNotFoundException
	 */
	public ErrorWriter(String name, int level, int errorLevel, int maxlevel, ISBounds size, FDLDescriptor base) throws FileNotFoundException
	{
		resLevel = level;
		errorResLevel = errorLevel;
		// This is the slice count at the finest level, so maxlevel 3 gives 9.
		maxSlices = (int)(Math.pow(2,maxlevel)+1);
		// The cell edge in samples includes both ends, so errorLevel 2 gives 5.
		regionSize = (int)(Math.pow(2,errorLevel)+1);
		
		FDLDescriptor fd = new FDLDescriptor(new RecordDescriptor("f"),size.copy(),new AxisOrdering(3));
		fd.setByteOrder(base.getByteOrder());
		// Each error level gets its own file, told apart by the level suffix.
		errorFile = new DataSetWriter(name+"_"+errorLevel, fd);
		// The reconstructor uses the data level, which is independent of the error cell size.
		reconstuctor = new ErrorRegionReconstructor(level);
	}
	
	public void suppressFDL(boolean b)
	{
		this.errorFile.suppressFDL(b);
	}

	/**
	 * writes the error to a file
	 * @param slices : 2D slices of the data
	 */
	public void write(DataBlock slices) throws IOException
	{
		int count = 0;
		int vcount = 0;
		
		int[] shape = {regionSize, regionSize, regionSize};
		int[] gaps = {-1,-1,-1};
		
		// One buffer is reused for every region, and the fill loops overwrite every entry each
		// time.
		float cell[][][] = new float[regionSize][regionSize][regionSize];
		
		int[] dims = slices.getDimensionsArray();

		int zLength = dims[0];
		int yLength = dims[1];
		int xLength = dims[2];
		
		ISBoundsIterator cellIter = new ISBoundsIterator(slices.getBounds(), shape, gaps); 
		int maxRegions = getMaxRegion(xLength,yLength,zLength);
		
		// The loop stops at whichever comes first, the region count or the end of the iterator.
		for(int i=0;i<maxRegions && cellIter.valid();i++)
		{
			ISIterator points = new ISIterator(cellIter.copyBounds());
			Datum d = slices.createDatum();
			int dimz = cellIter.getDimension(0);
			int dimy = cellIter.getDimension(1);
			int dimx = cellIter.getDimension(2);
			
			int l,k;
			for(l=0;l<dimz; l++)
			{
				for(k=0;k<dimy; k++)
				{
					// The nested loops take points as visiting the cell with x fastest, then y,
					// then z.
					for(int j=0;j<dimx; j++)
					{						
						slices.datum(d,points);
						cell[l][k][j] = d.getFloat(0);
  						points.next();
					}
					//fill out empty x values along the x dimension with the corner value
					for(int j=dimx; j<regionSize; j++)
					{
						cell[l][k][j] = cell[l][k][dimx-1];
					}
				}
				//fill out empty y value in this z slice with the corner x value
				for(k=dimy;k<regionSize;k++)
				{
					for(int j=0;j<regionSize; j++)
					{
						cell[l][k][j] = cell[l][dimy-1][j];
					}
				}
			}

			//complete filling out the z value with a corner value
			for(l=dimz;l<regionSize;l++)
			{
				for(k=0;k<regionSize;k++)
				{
					for(int j=0;j<regionSize; j++)
					{
						cell[l][k][j] = cell[dimz-1][k][j];
					}
				}
			}
			

			if(!cellIter.isFullShape())
			{
				// Partial cells also get corners reset, because the reconstruction here derives
				// everything from corner values.
				cell = fixCorners(cell,dimx, dimy, dimz);
			}

			float[][][] cellReconstructed = reconstuctor.reconstruct(cell);

			// The padded cell is compared, so padded values count toward the error.
			float errorValue = this.calculate(cell, cellReconstructed);
			
			errorFile.write(errorValue);
			
			cellIter.next();
		}
	}
	
	/**
	 * Closes the error file
	 * @throws IOException
	 */
	public void close() throws IOException
	{
		errorFile.close();
	}
	
	public abstract float calculate(float[][][] actual, float[][][] reconstructed);
	
	/**
	 * Fills the corners of a partial cell with duplicated values to create a 3d cube
	 * @param cell
	 * @param dimx
	 * @param dimy
	 * @param dimz
	 * @return cell with duplicated values for the corners
	 */
	private float[][][] fixCorners(float[][][] cell, int dimx, int dimy, int dimz)
	{
		// A corner past a short axis is copied from a neighbouring corner along a full axis, or
		// from cell[0][0][0] when none is full.
		int end = regionSize-1;
		
		//duplicate the original value
		if (dimx < regionSize)
		{
			cell[0][0][end]=cell[0][0][0];
			
		}
		
		if(dimy < regionSize){			
			cell[0][end][0]=cell[0][0][0];
			
		}
		
		if(dimz < regionSize){
			
			cell[end][0][0]=cell[0][0][0];
			
		}
		
		if(dimx == regionSize && dimy < regionSize)
		{
			cell[0][end][end] = cell[0][0][end];
		}
		else if (dimx < regionSize && dimy == regionSize)
		{
			cell[0][end][end] = cell[0][end][0];
		}
		else if(dimx < regionSize && dimy < regionSize)
		{
			cell[0][end][end] = cell[0][0][0];
		}
		
		if(dimx == regionSize && dimz < regionSize)
		{
			cell[end][0][end] = cell[0][0][end];
		}
		else if (dimx < regionSize && dimz == regionSize)
		{
			cell[end][0][end] = cell[end][0][0];
		}
		else if(dimx < regionSize && dimz < regionSize)
		{
			cell[end][0][end] = cell[0][0][0];
		}
		
		if(dimy == regionSize && dimz < regionSize)
		{
			cell[end][end][0] = cell[0][end][0];
		}
		else if (dimy < regionSize && dimz == regionSize)
		{
			cell[end][end][0] = cell[end][0][0];
		}
		else if(dimy < regionSize && dimz < regionSize)
		{
			cell[end][end][0] = cell[0][0][0];
		}
		
		if(dimx == regionSize && dimy == regionSize)
		{
			cell[end][end][end] = cell[0][end][end];
		}
		else if(dimx == regionSize && dimz == regionSize)
		{
			cell[end][end][end] = cell[end][0][end];
		}
		else if(dimy == regionSize && dimz == regionSize)
		{
			cell[end][end][end] = cell[end][end][0];
		}
		else if(dimy == regionSize && dimz<regionSize && dimx<regionSize)
		{
			cell[end][end][end] = cell[0][end][0];
		}
		else if(dimx == regionSize && dimz<regionSize && dimy<regionSize)
		{
			cell[end][end][end] = cell[0][0][end];
		}
		else if(dimz==regionSize && dimx<regionSize && dimy<regionSize)
		{
			cell[end][end][end] = cell[end][0][0];
		}
		else
		{
			cell[end][end][end] = cell[0][0][0];
		}
		
		return cell;
	}
	
	/**
	 * Finds how many cubes can be used to calculate error within the limits of the data
	 * @param xLength
	 * @param yLength
	 * @param zLength
	 * @return max number of cells
	 */
	private int getMaxRegion(int xLength, int yLength, int zLength)
	{
		int dist = (int)Math.pow(2, this.errorResLevel);
		int xdim = xLength/dist;
		int ydim = yLength/dist;
		// z uses maxSlices and is floored, while x and y round up to count partial cells. For
		// example, a length of 10 with dist 4 gives 3.
		int zdim = maxSlices/dist;
		
		if(xLength%dist != 0)
		{
			xdim++;
		}
		
		if(yLength%dist != 0)
		{
			ydim++;
		}
		
		return xdim * ydim * zdim;
	}

	

}
