/*
 * Computes the mean absolute difference between the first attribute of an actual and a
 * reconstructed collection, and returns it as a single-float record under the name avgabs.
 */
package error;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.FloatDatum;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.datasource.DataCollection;

public class AvgAbsErrorFunction implements ErrorFunction {
    private String funcName = "avgabs";
    private RecordDescriptor rd = new RecordDescriptor('f', 1);

    /* (non-Javadoc)
     * @see error.ErrorFunction#calculate(edu.lormedex.sdb.datasource.DataCollection, edu.lormedex.sdb.datasource.DataCollection)
     */
    public Datum calculate(DataCollection actual, DataCollection reconstructed) {
        Datum result = new FloatDatum(1);
        return calculate(actual, reconstructed, result);
    }

    /* (non-Javadoc)
     * @see error.ErrorFunction#calculate(edu.lormedex.sdb.datasource.DataCollection, edu.lormedex.sdb.datasource.DataCollection, edu.lormedex.sdb.common.Datum)
     */
    public Datum calculate(DataCollection actual, DataCollection reconstructed,
            Datum result) {
        float[] actualValues = actual.getFloats(0);
        float[] reconstructedValues = reconstructed.getFloats(0);
        float total = 0;
        // The count is a float so the division below is floating point; an empty actual array
        // gives 0/0, which yields NaN rather than an exception.
        float count = actualValues.length;
        for (int i = 0; i < actualValues.length; i++) {
            // Only actual's length bounds the loop, so reconstructed must hold at least as many
            // values; actual {1,2,3} with reconstructed {1,4,0} sums 0+2+3=5, and 5/3 is about
            // 1.667.
            total += Math.abs(actualValues[i] - reconstructedValues[i]);
        }
        result.setFloat(0, total/count);
        return result;
    }

    /* (non-Javadoc)
     * @see error.ErrorFunction#name()
     */
    public String name() {
        return funcName;
    }

    /* (non-Javadoc)
     * @see error.ErrorFunction#getRecordDescriptor()
     */
    public RecordDescriptor getRecordDescriptor() {
        return rd;
    }

}
