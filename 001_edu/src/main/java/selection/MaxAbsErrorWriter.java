/*
 * Scores one cube by its largest absolute difference between actual and reconstructed values;
 * ErrorWriter.write calls calculate for each cube and writes the returned float.
 */
package selection;

import edu.lormedex.sdb.datasource.FDLDescriptor;
import edu.lormedex.sdb.datasource.ISBounds;

import java.io.FileNotFoundException;

/**
 * A class to write Max Absolute error
 *
 */
public class MaxAbsErrorWriter extends ErrorWriter {

	public MaxAbsErrorWriter(String name, int dataLevel, int errorLevel, int max, ISBounds size, FDLDescriptor base) throws FileNotFoundException {
		// The file name becomes name_maxabs_errorLevel, since the superclass appends the error
		// level.
		super(name+"_maxabs",dataLevel, errorLevel, max, size, base);
	}

	@Override
	public float calculate(float[][][] actual, float[][][] reconstructed)
	{
		int regionSize = actual.length;
		float error;
		float result = 0;
		// Each loop stops before regionSize-1, so the last plane on every axis is skipped;
		// regionSize 5 compares indices 0 to 3.
		for(int z=0;z<regionSize-1;z++)
		{
			for(int y=0;y<regionSize-1;y++)
			{
				for(int x=0;x<regionSize-1;x++)
				{
					error = Math.abs(actual[z][y][x] - reconstructed[z][y][x]);
					if(error > result)
					{
						result = error;
					}
				}
			}
		}
		return result;
	}
}
