/*
 * Scores a reconstruction by its signal-to-noise ratio in decibels. The ratio is 20·log10 of the
 * RMS of the actual first-attribute values over the RMS of the differences, so higher means
 * closer.
 */
package error;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.FloatDatum;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.datasource.DataCollection;

public class SignalToNoiseErrorFunction implements ErrorFunction
{
  private String funcName = "snr";
  private RecordDescriptor rd = new RecordDescriptor('f', 1);
  
  public Datum calculate(DataCollection actual, DataCollection reconstructed)
  {
    Datum result = new FloatDatum(1);
    return calculate(actual, reconstructed, result);
  }

	/**
	 * Root mean square of the first attribute; an empty collection gives 0/0, which is NaN.
	 */
	private float rms(DataCollection d)
	{
		float[] values = d.getFloats(0);
		float sum = 0;
		float count = values.length;

		for (int i=0; i<values.length; i++)
			sum += Math.pow(values[i], 2.0);
		
		return (float)Math.sqrt(sum / count);
	}
	
	public Datum calculate(DataCollection actual, DataCollection reconstructed, Datum result)
  {
    float[] actualValues = actual.getFloats(0);
    float[] reconstructedValues = reconstructed.getFloats(0);

		float noiseSum = 0, ampNoise, ampSignal;
		float count = actualValues.length;

		// Sum of squared differences of the two signals
		for (int i=0; i<actualValues.length; i++)
			noiseSum += Math.pow(actualValues[i] - reconstructedValues[i], 2.0);

		ampSignal = rms(actual);
		ampNoise = (float)Math.sqrt(noiseSum / count);

		// Clamp the noise amplitude to a floor of 0.001
		if (ampNoise < 0.001)
			ampNoise = 0.001f;

    // E.g. actual {3,4} and reconstructed {3,3}: signal √12.5 ≈ 3.536 and noise √0.5 ≈ 0.707, a
    // ratio of 5, so about 13.98 dB. Identical data hits the noise floor, so the result stays
    // finite.
    result.setFloat(0, 20f * (float)Math.log10(ampSignal / ampNoise));
    return(result);
  }

  public String name()
  {
    return funcName;
  }

  public RecordDescriptor getRecordDescriptor()
  {
    return rd;
  }

}
