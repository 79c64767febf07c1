package edu.lormedex.sdb.common;

/**
 * <br>A RecordSpec holds information about a particular ordering of attributes
 * within a record in an SDB datasource. Each record is assumed to have an
 * ordering of the attribute fields associated with it. A RecordSpec can be
 * used to translate references to attributes by their offset position within
 * a query to attributes by their position within the record as it is stored
 * in a datasource. (For example, a query might refer to the fourth attribute,
 * supposing it is of type integer, but that attribute might actually by the
 * sixth of nine attributes, and might not be associated with the fourth index
 * in the record, which might, for example, be comprised of attributes of type
 * byte.)
 *
 */
public class RecordSpec {
    protected FieldIDMapper fim;
    protected int[] fieldNumbers;

    /**
     * Constructs a new RecordSpec, translating an ordering of query indices
     * into offsets within the record.
     *
     * @param orderOfAttrs The order in which attributes are specified within
     * the record.
     */
    public RecordSpec(int[] orderOfAttrs) {
	// The clone keeps later changes to the caller's array out of fieldNumbers. The FieldIDMapper
	// is built from the argument array as passed.
	fieldNumbers = (int[]) orderOfAttrs.clone(); 
	fim = new FieldIDMapper(orderOfAttrs);
    }

    /**
     * Same as calling <pre>(new RecordSpec(new int[]{0,1,...,len-1})</pre>.
     *
     * @param len the number of field indices (and attributes) that this
     * record has.
     */
    public RecordSpec(int len) {
	int i;

	// This is the identity ordering: for len 3, fieldNumbers becomes {0, 1, 2}.
	fieldNumbers = new int[len];
	for (i=0; i < len; i++)
	    fieldNumbers[i] = i;
	fim = new FieldIDMapper(len);
    }

    /*
     * @return the offset within a record of a query's ith attribute
     */
    public final int getIndexedFieldNumber(int index) {
	// This gives the same result as getFieldNumber, including -1 for an index out of range.
	return getFieldNumber(index);
    }


    /**
     * Returns the FieldIDMapper associated with this RecordSpec. Look
     * a the javadoc for the FieldIDMapper class to see how it is used.
     *
     * @return the FieldIDMapper.
     */
    public final FieldIDMapper getFieldIDMapper() {return fim;}

    /**
     * @return the ith field number (same as getIndexedFieldNumber(int)),
     * or -1 if index is out of range.
     */
    public final int getFieldNumber(int index) {
	// An out-of-range index, negative or too large, returns -1 instead of throwing. Callers that
	// use the result as an array index must check for -1.
	try {
	    return fieldNumbers[index];
	} catch (ArrayIndexOutOfBoundsException ex) {
	    return -1;
	}
    }


    /**
     * Returns a copy of the field numbers in their original ordering.
     *
     * @return an array of the internal indices in their original
     * ordering.
     */
    public int[] getFieldNumbers() {return (int[]) fieldNumbers.clone();}

    /**
     * The number of indices that this RecordSpec's order specifies.
     * Should be the same as the size of the associated Datum.
     *
     * @return the number of indices that this
     * RecordSpec's order specifies. 
     */
    public int size() {return fieldNumbers.length;}
}
