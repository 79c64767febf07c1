/*
 * Scores a reconstruction by the standard deviation of the absolute per-cell error, writing under
 * the prefix extended with "_stddev" through ErrorWriter. Only indices 0 to regionSize - 2 on each
 * axis count.
 */
package selection;

import edu.lormedex.sdb.datasource.FDLDescriptor;
import edu.lormedex.sdb.datasource.ISBounds;

import java.io.FileNotFoundException;

public class StdDevErrorWriter extends ErrorWriter
{
    public StdDevErrorWriter (String prefix,
                              int dataLevel,
                              int errorLevel,
                              int max,
                              ISBounds sourceBounds,
                              FDLDescriptor fdl) throws FileNotFoundException
    {
        super (prefix + "_stddev", dataLevel, errorLevel, max, sourceBounds, fdl);
    }
    
    public float calculate (float[][][] actual,
                            float[][][] reconstructed)
    {
        // regionSize is taken from actual alone, and every axis of both arrays is indexed up to
        // regionSize - 2, so both must be cubes at least that large.
        int regionSize = actual.length;
        float count = (float) Math.pow (regionSize - 1, 3.0);
        float total = 0;
        
        for (int z = 0; z < regionSize - 1; ++z)
            for (int y = 0; y < regionSize - 1; ++y)
                for (int x = 0; x < regionSize - 1; ++x)
                {
                    float error = Math.abs (actual[z][y][x] - reconstructed[z][y][x]);
                    total += error;
                }
        
        // The mean comes from a first pass so the second pass can measure spread around it;
        // absolute errors of 1 and 3 give mean 2, squared deviations 1 and 1, and a result of
        // sqrt(2 / 2) = 1.
        float mean = total / count;
        
        // accumulate squared deviations from the mean separately
        total = 0;
        
        for (int z = 0; z < regionSize - 1; ++z)
            for (int y = 0; y < regionSize - 1; ++y)
                for (int x = 0; x < regionSize - 1; ++x)
                {
                    float error = (float) Math.pow (Math.abs (actual[z][y][x] - reconstructed[z][y][x]) - mean, 2.0);
                    total += error;
                }
        
        // The divisor is the full cell count, not count - 1, so this is the population form.
        float result = (float) Math.sqrt (total / count);
        
        return result;
    }
}
