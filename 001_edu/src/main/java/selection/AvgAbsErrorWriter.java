package selection;

import edu.lormedex.sdb.datasource.FDLDescriptor;
import edu.lormedex.sdb.datasource.ISBounds;

import java.io.FileNotFoundException;

public class AvgAbsErrorWriter extends ErrorWriter {
    public AvgAbsErrorWriter(String name, int dataLevel, int errorLevel, int max, ISBounds size, FDLDescriptor base)
    throws FileNotFoundException {
        // The "_avgabs" suffix keeps this writer's output apart from the other error writers built
        // on the same name.
        super(name + "_avgabs", dataLevel, errorLevel, max, size, base);
    }

    @Override
    public float calculate(float [][][] actual, float [][][] reconstructed)
    {
        int regionSize = actual.length;
        // With n = actual.length, all n^3 cells are summed but the divisor is (n-1)^3. For n = 5,
        // 125 errors are divided by 64.
        float count = (float) Math.pow(regionSize - 1, 3);
        float total = 0.0f;
        for (int z = 0; z < regionSize; ++z) {
            for (int y = 0; y < regionSize; ++y) {
                for (int x = 0; x < regionSize; ++x) {
                    float error = (float) Math.abs(actual[z][y][x] - reconstructed[z][y][x]);
                    total += error;
                }
            }
        }
        float retval = (float)(total / (float)count);
        return retval;
    }
}
