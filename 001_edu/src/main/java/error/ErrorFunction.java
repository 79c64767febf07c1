package error;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.datasource.DataCollection;

/**
 * An error measure comparing actual with reconstructed data. Its result has the layout from
 * getRecordDescriptor(). The three-argument form fills the caller's datum, so one datum can be
 * reused across many cells.
 */
public interface ErrorFunction {
    /**
     * Calculates an error value
     * @param actual The actual data values
     * @param reconstructed The reconstructed data values
     * @return The calculated error
     */
    public Datum calculate(DataCollection actual,
            DataCollection reconstructed);
    /**
     * Calculates an error value
     * @param actual The actual data values
     * @param reconstructed The reconstructed data values
     * @param result The datum to store the calculated error in
     * @return The calculated error
     */
    public Datum calculate(DataCollection actual,
            DataCollection reconstructed, Datum result);
    /**
     * @return The name of the error function
     */
    public String name();
    /**
     * @return The RecordDescriptor describing the output produced by calculate()
     */
    public RecordDescriptor getRecordDescriptor();
}
