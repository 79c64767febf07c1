/*
 * Measures error as the largest absolute difference between matching values of the first attribute
 * of the actual and reconstructed collections. The result is returned in one float datum,
 * described by a single attribute named "maxabs".
 */
package error;

import edu.lormedex.sdb.common.AttributeDescriptor;
import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.FloatDatum;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.datasource.DataCollection;

public class MaxAbsErrorFunction implements ErrorFunction
{
  private String funcName = "maxabs";
  private RecordDescriptor rd;
  private Datum a,r;
  
  public MaxAbsErrorFunction()
  {
    AttributeDescriptor[] alist = new AttributeDescriptor[1];
    alist[0] = new AttributeDescriptor(8, funcName);
    rd = new RecordDescriptor(alist);
    a = new FloatDatum(1);
    r = new FloatDatum(1);
  }

  public Datum calculate(DataCollection actual,DataCollection reconstructed)
  {
    Datum result = new FloatDatum(1);
    return calculate(actual, reconstructed, result);
  }

  /**
   * The asserts run only with assertions enabled; x == x fails for NaN. Empty input yields 0. E.g.
   * actual {1,4} and reconstructed {2,1} give differences 1 and 3, so the result is 3.
   */
  public Datum calculate(DataCollection actual, DataCollection reconstructed, Datum result)
  {
    assert(actual.getBounds().equalShape(reconstructed.getBounds()));
    
    float[] actualValues = actual.getFloats(0);
    float[] reconstructedValues = reconstructed.getFloats(0);

    float max = 0;
    float diff = 0;
    for (int i=0; i<actualValues.length; i++)
      {
      assert(actualValues[i] == actualValues[i]);
      assert(reconstructedValues[i] == reconstructedValues[i]);
        diff = Math.abs(actualValues[i] - reconstructedValues[i]);
        if (max < diff) max = diff;
      }
    result.setFloat(0, max);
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
