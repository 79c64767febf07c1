package edu.lormedex.sdb.common;

/**
 * Class to represent mixed data values. This values wraps a byte array.
 * A record description
 * holds the mapping between columns and data paids into that byte array.
 * The values class does nto know or care about that mapping. Getting data from
 * column i is really getting data from field i of the record where that mapping
 * is unspecified by this class.
 */
public class MixedValues extends Values {
    private byte[] data;
    private RecordDescriptor recordDesc = null;

    //This constructor is intened for sub classes only
    protected MixedValues() {
        data = null;
    }

    //Create an empty MixedValues givenb a record description
    public MixedValues(RecordDescriptor rd) {
        // Data stays null until setValues assigns an array, so size() and the getters fail before
        // that.
        this(rd, null);
    }

    //create a MixedValue keeping a reference to the byte array given
    public MixedValues(RecordDescriptor rd, byte[] byteArray) {
        // The array is kept by reference, so later writes through setByte show up in the caller's
        // array, and the reverse.
        recordDesc = rd;
        data = byteArray;
    }
    //create a MixedValue with an empty byte array of a given size.
    public MixedValues(RecordDescriptor rd, int size) {
        this(rd, new byte[size]);
    }
    public Values spawn(){
        // Cloning gives the spawned instance its own bytes.
        return new MixedValues(recordDesc, data.clone());
    }
    public Values spawn(int start, int stride, int count){
        byte[] newData = new byte[count];
        int src=start;
        int dst=0;
        try{
            // Copies every stride-th byte from start. Start 1, stride 2 and count 3 copy data[1],
            // data[3] and data[5].
            for(;dst<count; src+=stride, dst++) {
                newData[dst] = data[src];
            }
        } catch(ArrayIndexOutOfBoundsException ex) {
            new SDBError(1, "Values.spawn: array bounds error.");
            // Slots that the source could not reach end up as zero, so the result always holds
            // count bytes.
            while (dst<count) {
                newData[dst] = 0;
                dst++;
            }
        }
        return new MixedValues(recordDesc, newData);
    }

    /** standard method dealing with values instances.
     * @return the storage type code for mixed values
     */
    public int getStorageType() {
        return 11;
    }

    /** the size of the underlying byte array
     * @return an int for byte array size
     */
    public int size() { return data.length; }

    /**
     * Mixed values can be reordered but they assume they are already grouped correctly
     * @param step the reorder step, ignored
     * @return this instance, unchanged
     */
    public Values reorder(int step) {
        return this;
    }

    /**
     * conversion methods that convert to different types as 1 array of different type
     * @return  a double array of size() of this MixedValues instance
     */
    public double[] getDoubles() {
        double[] ret = new double[size()];
        for (int i=0; i<size(); i++) {
            ret[i] = (double)data[i];
        }
        return ret;
    }
    /**
     * conversion methods that convert to different types as 1 array of different type
     * @return a float array of size size()
     */
    public float[] getFloats() {
        float[] ret = new float[size()];
        for (int i=0; i<size(); i++) {
            ret[i] = (float)data[i];
        }
        return ret;
    }
    /**
     * conversion methods that convert to different types as 1 array of different type
     * @return an int array of size size()
     */
    public int[] getInts() {
        int[] ret = new int[size()];
        for (int i=0; i<size(); i++) {
            ret[i] = (int)data[i];
        }
        return ret;
    }
    /**
     * conversion methods that convert to different types as 1 array of different type
     * @return a short array of size size()
     */
    public short[] getShorts() {
        short[] ret = new short[size()];
        for (int i=0; i<size(); i++) {
            ret[i] = (short)data[i];
        }
        return ret;
    }
    /**
     * conversion methods that convert to different types as 1 array of different type
     * @return a byte array of size size()
     */
    public byte[] getBytes() {
        byte[] ret = new byte[size()];
        for (int i=0; i<size(); i++) {
            ret[i] = getByte(i);
        }
        return ret;
    }
    /**
     * conversion methods that convert to different types and places them in the filler array of any length
     * @param filler The array to place the results in
     * @return a double array of size of this MixedValues instance
     */
    public double[] getDoubles(double[] filler) {
        // These filler versions widen each raw byte on its own rather than decoding multi-byte
        // values. They are used only when filler has exactly one slot per byte; otherwise the
        // Values version runs.
        if ((filler == null) || (data.length != filler.length)) {
            return super.getDoubles(filler);
        }
        for (int i=0; i<filler.length; i++) {
            filler[i] = (double)data[i];
        }
        return filler;
    }
    /**
     * conversion methods that convert to different types and places them in the filler array of any length
     * @param filler The array to place the results in
     * @return a float array of size of this MixedValues instance
     */
    public float[] getFloats(float[] filler) {
        if ((filler == null) || (data.length != filler.length)) {
            return super.getFloats(filler);
        }
        for (int i=0; i<filler.length; i++) {
            filler[i] = (float)data[i];
        }
        return filler;
    }
    /**
     * conversion methods that convert to different types and places them in the filler array of any length
     * @param filler The array to place the results in
     * @return an int array of size of this MixedValues instance
     */
    public int[] getInts(int[] filler) {
        if ((filler == null) || (data.length != filler.length)) {
            return super.getInts(filler);
        }
        for (int i=0; i<filler.length; i++) {
            filler[i] = (int)data[i];
        }
        return filler;
    }
    /**
     * conversion methods that convert to different types and places them in the filler array of any length
     * @param filler The array to place the results in
     * @return a short array of size of this MixedValues instance
     */
    public short[] getShorts(short[] filler) {
        if ((filler == null) || (data.length != filler.length)) {
            return super.getShorts(filler);
        }
        for (int i=0; i<filler.length; i++) {
            filler[i] = (short)data[i];
        }
        return filler;
    }
    /**
     * conversion methods that convert to different types and places them in the filler array of any length
     * @param filler The array to place the results in
     * @return a byte array of size of this MixedValues instance
     */
    public byte[] getBytes(byte[] filler) {
        if ((filler == null) || (data.length != filler.length)) {
            return super.getBytes(filler);
        }
        for (int i=0; i<filler.length; i++) {
            filler[i] = (byte)data[i];
        }
        return filler;
    }


    /** conversion from a byte array with 4 bytes
     * @param index where to start converting assumes 4 bytes are in MixedValues
     * @return float value at index
     */

    public float getFloat(int index) throws NumberFormatException {
        // Index is the first of four bytes, so index+3 must be the last valid position. With
        // size() of 6, index 2 is accepted and index 3 throws.
        if (index+3<=size()-1) {
            // Reads four bytes big-endian, most significant first. The & 0xff stops a negative
            // byte's sign bits from spilling into the higher bytes. For example, bytes 3F 80 00 00
            // give the bits 0x3F800000, which is 1.0f.
            int bits = ((data[index] & 0xff) << 24) |
                       ((data[index+1] & 0xff) << 16) |
                       ((data[index+2] & 0xff) << 8) |
                       (data[index+3] & 0xff);
            return Float.intBitsToFloat(bits);
        }
        throw new NumberFormatException("Not enough bytes to convert a float ");
    }

    /** conversion from a byte array with 8 bytes
     * @param index where to start converting assumes 8 bytes are in MixedValues
     * @return double value at index
     */
    public double getDouble(int index) throws NumberFormatException {
        // Eight-byte big-endian read, masked with 0xffL so each byte is widened to a long before
        // shifting. Index must leave 7 more bytes. With size() of 8, only index 0 passes.
        if (index+7<=size()-1) {
            long lbits = ((data[index] & 0xffL) << 56) |
                      ((data[index+1] & 0xffL) << 48) |
                      ((data[index+2] & 0xffL) << 40) |
                      ((data[index+3] & 0xffL) << 32) |
                      ((data[index+4] & 0xffL) << 24) |
                      ((data[index+5] & 0xffL) << 16) |
                      ((data[index+6] & 0xffL) << 8) |
                      (data[index+7] & 0xffL);
            return Double.longBitsToDouble(lbits);
        }
        throw new NumberFormatException("NO enougth bytes to convert a double");
    }

    /** conversion from a byte array with 4 bytes
     * @param index where to start converting assumes 4 bytes are in MixedValues
     * @return 4-byte int value at index
     */
    public int getInt(int index) throws NumberFormatException {
        if (index+3<=size()-1) {
            int bits = ((data[index] & 0xff) << 24) |
                       ((data[index+1] & 0xff) << 16) |
                       ((data[index+2] & 0xff) << 8) |
                       (data[index+3] & 0xff);
            return bits;
        }
        throw new NumberFormatException("No enought bytes to convert a int ");
    }

    /** conversion from a byte array with 2 bytes
     * @param index where to start converting assumes 2 bytes are in MixedValues
     * @return a short value starting at index
     */
    public short getShort(int index) {
        if (index+1<=size()-1) {
            // The cast to short keeps the sign of the two-byte value. Bytes FF FE give 0xFFFE,
            // which becomes -2.
            int bits = ((data[index] & 0xff) << 8) |
                       (data[index+1] & 0xff);
            return (short)bits;
        }
        throw new NumberFormatException("No enought bytes to convert a short ");
    }

    /** access method for single bytes
     * @param index the index into this array of bytes
     * @return byte at index
     */
    public byte getByte(int index) {
	    return data[index];
    }
    /**
     * Both accessors return the live array, not a copy.
     */
    public byte[] byteValues() {
        return data;
    }
    public byte[] getDataReference() {
        return data;
    }
    public float[] floatValues() {
        // Whole floats only: 10 bytes give 2 floats, read from offsets 0 and 4, and the last 2
        // bytes are ignored.
        float[] fdata = new float[size()/4];
        for (int i=0; i<fdata.length; i++) {
            fdata[i] = getFloat(i*4);
        }
        return fdata;
    }
    /** It does not make sense to set a double into
     *  a Mixed values
     * @param index where to put the double
     * @param val  the double value to put
     */
    public void setDouble(int index, double val) {
        // Only one byte is written. The double is narrowed to an int and then to its low byte, so
        // 300.7 becomes 300 and then 44.
        data[index] = (byte)val;
    }

    /** It does not make sense to set a float into
     * a Mixed values. However this might be useful
     * if say you stored NaN instead of coordinates
     * @param index where to put the float
     * @param val the float to be converted and stored
     */
    public void setFloat(int index, float val) {
        data[index] = (byte)val;
    }
    /** It does not make sense to set an int
     *  into a Mixed values
     * @param index where to store byte
     * @param val the val to store there
     */
    public void setInt(int index, int val) {
        data[index] = (byte)val;
    }

    /** It does not make sense to set a short into a Mixed values
     * @param index where to put the short
     * @param val the val of the short to put there
     */
    public void setShort(int index, short val) {
        data[index] = (byte)val;
    }

    /** set a byte at index
     * @param index where to put the byte
     * @param val the val to put there
     */
    public void setByte(int index, byte val) {
    	data[index] = val;
    }

    /** set this MixedValues to another values. Resizes as necessary
     * @param newVals the vals to set this to
     */
    public void setValues(Values newVals) {
        if (newVals instanceof MixedValues) {
            // The clone keeps this instance from sharing storage with newVals.
            data = (byte[])((MixedValues)newVals).data.clone();
        } else {
            // Other Values types are copied byte by byte. The array is resized to newVals.size().
            byte[] newData = newVals.getBytes();
            data = new byte[newVals.size()];
            for (int i=0; i<newVals.size(); i++) {
                data[i] = newData[i];
            }
        }
    }
    /** set this values at start to newVals at the rate of the
     * original size. Will truncate any extra newVals not fiting
     * the original size.
     * @param  start the start into this array
     * @param newVals the new vals who will start at start index into this
     */
    public void setValues(int start, Values newVals) {
        // The copy is clipped to the room left after start. With size() 10, start 7 and 5 new
        // values, 3 bytes go to positions 7 to 9. If start is past the end, copySize is negative
        // and nothing is written. This method never resizes.
        int copySize = newVals.size();
        if (copySize > size()-start) copySize = size()-start;
        byte[] newData = newVals.getBytes();
        for (int i=0; i<copySize; i++) {
            data[i+start] = newData[i];
        }
    }
}
