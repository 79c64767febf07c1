package edu.lormedex.sdb.common;

import java.util.Arrays;

/**
 * A fixed-length array of short attributes; typed getters and setters convert values and report
 * bad indexes through SDBError.
 */
public class ShortDatum extends Datum {
    private short[] values;

    /**
     * Creates a ShortDatum and fills it with default values.
     */
    public ShortDatum(int numvalues) {
        values = new short[numvalues];
        // Each value starts at -32767 until set.
        Arrays.fill(values, (short) -32767);
    }

    /**
     * Creates a ShortDatum with a single value.
     */
    public ShortDatum(short value) {
        values = new short[1];
        values[0] = value;
    }

    /**
     * Creates a ShortDatum from an array of given values, taking all values
     * from the source array.
     */
    public ShortDatum(short[] values) {
        (this.values) = (short[]) values.clone();
    }

    /**
     * Creates a ShortDatum from an array of given values, taking a set number
     * of values from the source array starting at startIndex.
     */
    public ShortDatum(short[] values, int startIndex, int numAttributes) {
        // Reads values[startIndex] through values[startIndex + numAttributes - 1]; a source too
        // short throws ArrayIndexOutOfBoundsException from the constructor.
        this.values = new short[numAttributes];
        for (int i = 0; i < numAttributes; i++)
            this.values[i] = values[startIndex + i];
    }

    /**
     * Creates a ShortDatum from an array of given values, taking all values
     * from the source array.
     */
    public ShortDatum(int[] values) {
        int n;

        n = values.length;
        (this.values) = new short[values.length];
        // Narrowing keeps the low 16 bits: 70000 becomes 4464.
        for (int i = 0; i < n; i++)
            (this.values[i]) = (short) values[i];
    }

    /**
     * Creates a ShortDatum from another.
     */
    public ShortDatum(ShortDatum d) {
        (this.values) = (short[]) d.values.clone();
    }

    /**
     * Creates a ShortDatum from another type of Datum.
     */
    public ShortDatum(Datum d) {
        (this.values) = new short[d.size()];
        // Each value goes through d.getShort, so d decides how its type converts to short.
        for (int i = 0; i < d.size(); i++)
            this.values[i] = d.getShort(i);

    }

    /**
     * Creates a new ShortDatum from multiple ShortDatums.
     */
    public ShortDatum(ShortDatum[] datums) {
        int totalSize = 0;
        int index = 0;
        // Concatenates in array order: datums of sizes 2 and 3 give one of size 5, the first
        // datum's values first.
        for (int i = 0; i < datums.length; i++)
            totalSize += datums[i].size();
        this.values = new short[totalSize];
        for (int i = 0; i < datums.length; i++) {
            int datumSize = datums[i].size();
            for (int j = 0; j < datumSize; j++)
                this.values[index++] = (datums[i]).values[j];
        }
    }

    /**
     * Creates a clone of the data structure.
     */
    public Object clone() {
        // Deep copy through the copy constructor; the clone shares no array with this datum.
        return new ShortDatum(this);
    }

    /**
     * Copies the values from this ShortDatum to another.
     */
    public void copyTo(ShortDatum d) {
        try {
            // Copies this datum's length; a larger d keeps its trailing values, a smaller d fails
            // the bounds check before anything is copied.
            System.arraycopy(values, 0, d.values, 0, values.length);
        } catch (ArrayIndexOutOfBoundsException e) {
            new SDBError(SDBError.Recoverable, "Datum size mismatch.");
        } catch (NullPointerException e) {
            // The null check on d separates a null argument from this datum having a null array.
            if (d == null)
                new IllegalArgumentError(SDBError.Recoverable, "Argument Datum was null or had no data.");
            else
                new InternalFaultError(SDBError.Recoverable, "This Datum has no data.");
        }
    }

    /**
     * Generic Datum method. Copies the values as shorts.
     */
    public void copyTo(Datum d) {
        try {
            // The count comes from d, not from this datum; if d is longer, the earlier entries are
            // written before the index error is reported.
            int n = d.size();
            for (int i = 0; i < n; i++)
                d.setShort(i, (values[i]));
        } catch (ArrayIndexOutOfBoundsException e) {
            new SDBError(SDBError.Recoverable, "Datum size mismatch.");
        } catch (NullPointerException e) {
            if (d == null)
                new IllegalArgumentError(SDBError.Recoverable, "Argument Datum was null.");
            else
                new InternalFaultError(SDBError.Recoverable, "This Datum has no data.");
        }
    }

    /**
     * Compares this ShortDatum with another for equality.
     */
    public boolean equals(Object o) {
        // A null or non-ShortDatum argument throws inside the try and yields false.
        try {
            ShortDatum d = (ShortDatum) o;
            if (d.values.length != values.length) return false;
            for (int i = 0; i < values.length; i++)
                if (values[i] != d.values[i]) return false;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sets the typed attribute specified by the index. An error is reported
     * if the index is not valid.
     *
     * @param i the index of the attribute
     */
    public void setDouble(int i, double v) {
        try {
            // Java narrows double to short through int: 40000.0 becomes 40000 and then -25536, and
            // NaN becomes 0.
            values[i] = (short) v;
        } catch (ArrayIndexOutOfBoundsException ex) {
            new SDBError(SDBError.Recoverable, "Invalid attr index: " + i);
        } catch (ArithmeticException aex) {
            new SDBError(SDBError.Recoverable, "Error casting double to short");
        }
    }

    /**
     * Sets the typed attribute specified by the index. An error is reported
     * if the index is not valid.
     *
     * @param i the index of the attribute
     */
    public void setFloat(int i, float v) {
        try {
            values[i] = (short) v;
        } catch (ArrayIndexOutOfBoundsException ex) {
            new SDBError(SDBError.Recoverable, "Invalid attr index: " + i);
        } catch (ArithmeticException aex) {
            new SDBError(SDBError.Recoverable, "Error casting float to short");
        }

    }

    /**
     * Sets the typed attribute specified by the index. An error is reported
     * if the index is not valid.
     *
     * @param i the index of the attribute
     */
    public void setInt(int i, int v) {
        try {
            values[i] = (short) v;
        } catch (ArrayIndexOutOfBoundsException ex) {
            new SDBError(SDBError.Recoverable, "Invalid attr index: " + i);
        } catch (ArithmeticException aex) {
            new SDBError(SDBError.Recoverable, "Error casting int to short");
        }
    }

    /**
     * Sets the typed attribute specified by the index. An error is reported
     * if the index is not valid.
     *
     * @param i the index of the attribute
     */
    public void setShort(int i, short v) {

        try {
            values[i] = (short) v;
        } catch (ArrayIndexOutOfBoundsException ex) {
            new SDBError(SDBError.Recoverable, "Invalid attr index: " + i);
        }
    }

    /**
     * Sets the typed attribute specified by the index. An error is reported
     * if the index is not valid.
     *
     * @param i the index of the attribute
     */
    public void setByte(int i, byte v) {
        try {
            // Sign-extended: byte -1 stays -1.
            values[i] = (short) v;
        } catch (ArrayIndexOutOfBoundsException ex) {
            new SDBError(SDBError.Recoverable, "Invalid attr index: " + i);
        }
    }

    /**
     * Sets the first numAttributes attributes of this ShortDatum from the
     * array of short values, starting at startIndex.
     */
    public void setShorts(short[] values, int startIndex, int numAttributes) {
        try {
            // Writes start at index 0 of this datum; entries before a failing index stay written
            // when the error is reported.
            for (int i = 0; i < numAttributes; i++)
                this.values[i] = values[startIndex + i];
        } catch (ArrayIndexOutOfBoundsException e) {
            new IllegalArgumentError(SDBError.Recoverable, "Tried to assign to a ShortDatum with too few attributes");
        }
    }

    /**
     * Same as setShorts.
     */
    public void assign(short[] data) {
        setShorts(data);
    }

    /**
     * Assigns the startIndex-th block of numAttributes values from the array.
     */
    public void assign(short values[], int startIndex, int numAttributes) {
        // startIndex counts blocks, not elements: startIndex 2 with numAttributes 3 reads source
        // entries 6 to 8.
        setShorts(values, startIndex * numAttributes, numAttributes);
    }

    /**
     * Retrieves the typed attributed specified by the index. An error is
     * reported if the index is not valid.
     *
     * @param i the index of the attribute
     * @return the attribute value
     */
    public double getDouble(int i) {
        try {
            return (double) values[i];
        } catch (ArrayIndexOutOfBoundsException ex) {
            new SDBError(SDBError.Recoverable, "Invalid attr index: " + i);
        }

        // Reached only when SDBError does not throw, as for Recoverable under the default
        // ThrowFatalOnly level; NaN marks the failed read.
        return Double.NaN;
    }

    /**
     * Retrieves the typed attributed specified by the index. An error is
     * reported if the index is not valid.
     *
     * @param i the index of the attribute
     * @return the attribute value
     */
    public float getFloat(int i) {
        try {
            return (float) values[i];
        } catch (ArrayIndexOutOfBoundsException ex) {
            new SDBError(SDBError.Recoverable, "Invalid attr index: " + i);
        }
        return Float.NaN;
    }

    /**
     * Retrieves the typed attributed specified by the index. An error is
     * reported if the index is not valid.
     *
     * @param i the index of the attribute
     * @return the attribute value
     */
    public int getInt(int i) {
        try {
            return (int) values[i];
        } catch (ArrayIndexOutOfBoundsException ex) {
            new SDBError(SDBError.Recoverable, "Invalid attr index: " + i);
        }
        // Integer.MAX_VALUE cannot come from a stored short, so it marks a failed read.
        return Integer.MAX_VALUE;
    }

    /**
     * Retrieves the typed attributed specified by the index. An error is
     * reported if the index is not valid.
     *
     * @param i the index of the attribute
     * @return the attribute value
     */
    public short getShort(int i) {
        try {
            return values[i];
        } catch (ArrayIndexOutOfBoundsException ex) {
            new SDBError(SDBError.Recoverable, "Invalid attr index: " + i);
        }
        // Unlike the int marker, Short.MAX_VALUE can also be a stored value.
        return Short.MAX_VALUE;
    }

    /**
     * Retrieves the typed attributed specified by the index. An error is
     * reported if the index is not valid.
     *
     * @param i the index of the attribute
     * @return the attribute value
     */
    public byte getByte(int i) {
        try {
            // Keeps the low 8 bits: 300 becomes 44.
            return (byte) values[i];
        } catch (ArrayIndexOutOfBoundsException ex) {
            new SDBError(SDBError.Recoverable, "Invalid attr index: " + i);
        } catch (ArithmeticException aex) {
            new SDBError(SDBError.Recoverable, "Error casting short to byte");
        }
        return Byte.MAX_VALUE;
    }

    /**
     * Returns the data of the ShortDatum as an array of short values.
     */
    public short[] getShorts() {
        // A copy; getValues below shares the array instead.
        return (short[]) values.clone();
    }

    /**
     * Gets the data of this object as a generic typed Values object.
     */
    public Values getValues() {
        // ShortValues keeps the array it is given, so writes through the returned Values change
        // this datum.
        return new ShortValues(values);
    }

    /**
     * Creates a subset of this Datum by taking only the fields from this Datum
     * specified in the RecordSpec.
     */
    public Datum subset(RecordSpec spec) {
        int specsize = spec.size();
        // Sized by the spec; the loop below overwrites every entry.
        ShortDatum newdatum = new ShortDatum(specsize);

        // Picks by field number in spec order: values {10, 20, 30} with spec {2, 0} give {30, 10}.
        // A field number of -1 or past the end throws ArrayIndexOutOfBoundsException from this
        // method.
        for (int i = 0; i < specsize; i++)
            newdatum.values[i] = values[spec.getFieldNumber(i)];
        return newdatum;
    }

    /**
     * Takes a subset of this Datum and places it into the ShortDatum given as
     * an argument.
     */
    public void subset(ShortDatum d, RecordSpec spec) {
        int specsize = spec.size();

        try {
            // d must hold at least spec.size() entries; entries before a failing index stay
            // written.
            for (int i = 0; i < specsize; i++)
                d.values[i] = values[spec.getFieldNumber(i)];
        } catch (ArrayIndexOutOfBoundsException e) {
            new IllegalArgumentError(SDBError.Recoverable, "Argument datum was not large enough for RecordSpec.");
        }
    }

    /**
     * Takes a subset of this Datum and places it into the Datum given as
     * an argument. Takes a generic Datum.
     */
    public void subset(Datum d, RecordSpec spec) {
        int specsize = spec.size();

        try {
            // The catch covers a field number outside this datum; how d handles an index it lacks
            // is up to d's setFloat.
            for (int i = 0; i < specsize; i++)
                d.setFloat(i, (float) values[spec.getFieldNumber(i)]);
        } catch (ArrayIndexOutOfBoundsException e) {
            new IllegalArgumentError(SDBError.Recoverable, "RecordSpec was too large.");
        }
    }

    /**
     * Returns the ShortDatum as a string.
     */
    public String toString() {
        int i, size = values.length;
        String result = new String("{");

        // Joins all but the last value with ", " and closes with the last one: {1, 2, 3}.
        for (i = 0; i < size - 1; i++)
            result = result + values[i] + ", ";
        result = result + values[i] + "}";
        return result;
    }

    /**
     * Returns the number of attributes in it.
     */
    public int size() {
        return values.length;
    }

    /**
     * Returns the size in bytes of the Datum. Not the Java overhead size, just
     * the size of the data.
     */
    public int byteSize() {
        // Two bytes per short: 5 values give 10.
        return values.length * 2;
    }

    /**
     * Returns the storage type represented with Short.
     */
    public int getStorageType() {
        return StorageType.Short;
    }

}
