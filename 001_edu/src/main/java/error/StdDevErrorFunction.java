/*
 * Returns the population standard deviation of the absolute differences between matching
 * first-attribute values of the actual and reconstructed collections.
 */
package error;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.FloatDatum;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.datasource.DataCollection;

public class StdDevErrorFunction implements ErrorFunction
{
private String funcName = "stddev";
private RecordDescriptor rd = new RecordDescriptor('f', 1);
  
public Datum calculate(DataCollection actual,DataCollection reconstructed)
{
  Datum result = new FloatDatum(1);
  return calculate(actual, reconstructed, result);
}

public Datum calculate(DataCollection actual, DataCollection reconstructed, Datum result)
{
  float[] actualValues = actual.getFloats(0);
  float[] reconstructedValues = reconstructed.getFloats(0);

float total = 0;
int i;
for (i=0; i<actualValues.length; i++)
  {
    total += Math.abs(actualValues[i] - reconstructedValues[i]);
  }
// After the loop, i equals the number of values; an empty input makes the mean and the result NaN.
float count = i;
float mean = total / count;

total = 0;
// Now we gather standard deviation, but it was easier to do this separate.
for (i=0; i<actualValues.length; i++)
  {
    total += Math.pow(Math.abs(actualValues[i] - reconstructedValues[i]) - mean,
                      2.0);
  }

// E.g. absolute differences {1,3} have a mean of 2 and squared deviations 1 and 1, so the result
// is √(2/2) = 1.
result.setFloat(0, (float)Math.sqrt(total/count));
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
