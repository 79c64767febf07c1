package edu.lormedex.sdb.common;

/**
 * Describes which fields of a record are of interest. SDB internals
 * use this class.
 */

public class RecordSpec {

    /**
     * Field IDs in the order they were given; position i of the spec selects field
     * fieldNumbers[i].
     */
    protected int[] fieldNumbers;
    protected FieldIDMapper fim;

    /**
     * Creates a Specifier from an array of field IDs.
     */
    public RecordSpec(int[] specs) {
        // Copied, so later changes to the caller's array do not alter this spec.
        fieldNumbers = (int[]) specs.clone();
        fim = new FieldIDMapper(specs);
    }

    /**
     * Creates a Specifier that selects all fields (IDs 0..len-1)
     * of a record.
     */
    public RecordSpec(int len) {
        // Identity spec: with len 3 the field numbers are {0, 1, 2}.
        fieldNumbers = new int[len];
        for (int i = 0; i < len; i++)
            fieldNumbers[i] = i;
        fim = new FieldIDMapper(len);
    }

    /**
     * Same as getFieldNumber.
     *
     * @return the field number at the given index, or -1 if the index is invalid
     */
    public final int getIndexedFieldNumber(int index) {
        return getFieldNumber(index);
    }

    public final FieldIDMapper getFieldIDMapper() {
        return fim;
    }

    /**
     * Retrieves the field number stored at the given index.
     *
     * @return the field number at the given index, or -1 if the index is invalid
     */
    public final int getFieldNumber(int index) {
        // Any out-of-range index, negative ones included, yields -1 instead of an exception.
        try {
            return fieldNumbers[index];
        } catch (ArrayIndexOutOfBoundsException ex) {
            return -1;
        }
    }

    /**
     * Retrieves a copy of the ordered field numbers of the fields
     * specified in the RecordSpec.
     */
    public int[] getFieldNumbers() {
        // A copy, so callers cannot change the spec through the returned array.
        return (int[]) fieldNumbers.clone();
    }

    /**
     * Returns the size of the RecordSpec.
     */
    public int size() {
        return fieldNumbers.length;
    }

}
