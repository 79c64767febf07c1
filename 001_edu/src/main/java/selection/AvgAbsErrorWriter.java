/*
 * Computes the mean absolute error between an actual and a reconstructed cubic region, for use by
 * ErrorWriter. The output name passed to the base class gets the suffix "_avgabs".
 */
package selection;

import edu.lormedex.sdb.datasource.FDLDescriptor;
import edu.lormedex.sdb.datasource.ISBounds;

import java.io.FileNotFoundException;

public class AvgAbsErrorWriter extends ErrorWriter {
    public AvgAbsErrorWriter(String name, int dataLevel, int errorLevel, int max, ISBounds size, FDLDescriptor base)
    throws FileNotFoundException {
        super(name + "_avgabs", dataLevel, errorLevel, max, size, base);
    }

    @Override
    public float calculate(float [][][] actual, float [][][] reconstructed)
    {
        int regionSize = actual.length;
        // As in the other writers, the last index on each axis is left out, so count = (n-1)^3.
        float count = (float) Math.pow(regionSize - 1, 3);
        float total = 0.0f;
        for (int z = 0; z < regionSize - 1; ++z) {
            for (int y = 0; y < regionSize - 1; ++y) {
                for (int x = 0; x < regionSize - 1; ++x) {
                    float error = (float) Math.abs(actual[z][y][x] - reconstructed[z][y][x]);
                    total += error;
                }
            }
        }
        // Example: n = 3 gives count 8; if every sample differs by 0.5, total is 4 and the result
        // is 0.5. With n = 1, both count and total are 0, so the result is NaN.
        float retval = (float)(total / (float)count);
        return retval;
    }
}
