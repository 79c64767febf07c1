/*
 * Scores a reconstructed region against the actual one as a signal-to-noise ratio in decibels,
 * writing under the prefix extended with "_snr" through ErrorWriter. Both RMS values run over
 * indices 0 to length - 2 on every axis, which skips the last layer of each axis, and the noise
 * amplitude has a floor so that an exact match still gives a finite score.
 */
package selection;

import edu.lormedex.sdb.datasource.FDLDescriptor;
import edu.lormedex.sdb.datasource.ISBounds;

import java.io.FileNotFoundException;

public class SignalToNoiseErrorWriter extends ErrorWriter
{
    public SignalToNoiseErrorWriter (String prefix,
                              int dataLevel,
                              int errorLevel,
                              int max,
                              ISBounds sourceBounds,
                              FDLDescriptor fdl) throws FileNotFoundException
    {
        super (prefix + "_snr", dataLevel, errorLevel, max, sourceBounds, fdl);
    }

    /**
     * The cell count is (length - 1)^3 and the loops index all three axes with that bound, so the
     * region is taken as a cube.
     */
    private float rms (float[][][] errorRegion)
    {
        //calculate RMS of actual data:
        int cellDim = errorRegion.length - 1;
        float sum = 0;
        float n = (float) Math.pow (cellDim, 3.0);

        for (int i = 0; i < cellDim; ++i)
        {
            for (int j = 0; j < cellDim; ++j)
            {
                for (int k = 0; k < cellDim; ++k)
                {
                    sum += Math.pow (errorRegion[i][j][k], 2.0);
                }
            }
        }
        return (float) Math.sqrt (sum / n);
    }

    /**
     * cellDim comes from reconstructed while rms reads actual, so both arrays must be cubes of the
     * same length.
     */
    public float calculate (float[][][] actual,
                            float[][][] reconstructed)
    {

        int cellDim = reconstructed.length - 1;
        float noiseSum = 0;
        float n = (float) Math.pow (cellDim, 3.0);

        for (int i = 0; i < cellDim; ++i)
        {
            for (int j = 0; j < cellDim; ++j)
            {
                for (int k = 0; k < cellDim; ++k)
                {
                    noiseSum += Math.pow (reconstructed[i][j][k] - actual[i][j][k], 2.0);
                }
            }
        }

        float ampSignal = rms (actual);

        float ampNoise = (float) Math.sqrt (noiseSum / n);

        // The floor keeps the log finite: with a signal RMS of 1 and zero noise the result is 20 *
        // log10(1 / 0.001) = 60 dB.
        if (ampNoise < 1e-3)
        {
            ampNoise = 1e-3f;
        }

        return (20.0f * (float) Math.log10 (ampSignal / ampNoise));

    }



}
