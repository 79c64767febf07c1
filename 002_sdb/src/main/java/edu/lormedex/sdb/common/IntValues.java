package edu.lormedex.sdb.common;

/**
 * Holds an int array and converts per element on read and write. Conversions are plain Java
 * casts: doubles and floats are truncated toward zero when stored, and short and byte reads keep
 * only the low bits.
 */
public class IntValues extends Values {

    private int [] data;

    public IntValues() {
        data = null;
    }

    public IntValues(int[] intArray) {
        data = intArray;
    }

    /**
     * Cells start as 0, as in ByteValues and ShortValues.
     */
    public IntValues(int size) {
        data = new int[size];
    }

    public Values spawn() {
        // Clones the array, so the spawned values never share storage with this one.
        return new IntValues( (int[])data.clone() );
    }

    public Values spawn(int start, int stride, int count) {
        return new IntValues( getInts(start,stride,count) );
    }

    /**
     * Groups every step-th element together. For size 6 and step 2 the order becomes indices
     * 0,2,4,1,3,5. A step of 0 or less skips the loops and leaves every cell 0.
     */
    public Values reorder(int step) {
        IntValues ret = new IntValues(size());
        int newIndex=0;
        for (int i=0; i<step; i++)
            for (int j=i; j<size(); j+=step)
                ret.data[newIndex++] = data[j];
        return ret;
    }

	public final void setData(int index, int intData) {
		data[index] = intData;
	}
	
    public int getStorageType() { return 7; }

    public int size() { return data.length; }

    public double [] getDoubles() {
        double[] ret = new double[size()]; 
        for (int i=0; i<size(); i++) ret[i] = (double) data[i];
        return ret;
    }
    public float[]  getFloats() {
        float[] ret = new float[size()]; 
        // Ints above 2^24 in magnitude round to the nearest float.
        for (int i=0; i<size(); i++) ret[i] = (float) data[i];
        return ret;
    }

    /**
     * Returns the backing array itself, so writes to it change these values.
     */
    public int[]    getInts() { return data; }

    public short[]  getShorts() {
        short[] ret = new short[size()]; 
        // Only the low 16 bits are kept, so 65537 becomes 1.
        for (int i=0; i<size(); i++) ret[i] = (short) data[i];
        return ret;
    }
    public byte[]   getBytes() {
        byte[] ret = new byte[size()];
        for (int i=0; i<size(); i++) ret[i] = (byte)  data[i];
        return ret;
    }
    public double[] getDoubles(double[] filler) {
        // The caller's array is filled in place only when its length matches exactly. Otherwise
        // the Values implementation decides what is returned.
        if ( filler == null || data.length != filler.length ) 
            return super.getDoubles( filler );
        for (int i=0; i<filler.length; i++) filler[i] = (double) data[i];
        return filler;
    }
    public float[]  getFloats(float[] filler) {
        if ( filler == null || data.length != filler.length ) 
            return super.getFloats( filler );
        for (int i=0; i<filler.length; i++) filler[i] = (float) data[i];
        return filler;
    }
    public int[]    getInts(int[] filler) {
        if ( filler == null || data.length != filler.length ) 
            return super.getInts( filler );
        for (int i=0; i<filler.length; i++) filler[i] = data[i];
        return filler;
    }
    public short[]  getShorts(short[] filler) {
        if ( filler == null || data.length != filler.length ) 
            return super.getShorts( filler );
        for (int i=0; i<filler.length; i++) filler[i] = (short) data[i];
        return filler;
    }
    public byte[]   getBytes(byte[] filler) {
        if ( filler == null || data.length != filler.length ) 
            return super.getBytes( filler );
        for (int i=0; i<filler.length; i++) filler[i] = (byte)  data[i];
        return filler;
    }

    // Single cell access
    public float  getFloat (int index) { return (float)  data[index]; }
    public int    getInt   (int index) { return data[index]; }
    public short  getShort (int index) { return (short)  data[index]; }
    public byte   getByte  (int index) { return (byte)   data[index]; }
    public double getDouble(int index) { return (double) data[index]; }

    public int[] intValues() { return data; }

    // Direct access to values
	public int[] getDataReference() { return data; }

    // Stride access
    public int[] getInts(int start, int stride, int num) {
        // With size 10, start 2, stride 3 and num 5, the last index would be 14. num is cut to
        // 1+(10-2-1)/3 = 3, giving indices 2, 5 and 8. A start past the end returns an empty
        // array. The stride must be positive.
        int lastRequestedIndex = start + (num-1)*stride;
        if (start >= size())
            num = 0;
        else if (lastRequestedIndex >= size()) {
            // Pin it to the last value
            num = 1 + (size()-start-1)/stride;
        }
        int[] ret = new int[num];
        for (int i=0, offset=start; i<num; i++, offset+=stride)
            ret[i] = data[offset];
        return ret;
    }
 
    // In-place modifiers
    public void setDouble(int index, double val) { data[index] = (int) val; }
    public void setFloat (int index, float val)  { data[index] = (int) val; }
    public void setInt   (int index, int val)    { data[index] = val; }
    public void setShort (int index, short val)  { data[index] = (int) val; }
    public void setByte  (int index, byte val)   { data[index] = (int) val; }
    // Inplace modifiers
    public void setValues(Values newVals) {
        // Copies instead of sharing, so later changes to newVals do not reach this object.
        if (newVals instanceof IntValues) 
            data = (int []) ( (IntValues)newVals).data.clone();
        else {
            int[] newData = newVals.getInts();
            data = new int[newVals.size()];
            for (int i=0; i<newVals.size(); i++) data[i] = newData[i];
        }
    }
    public void setValues(int start, Values newVals) {
        int copySize = newVals.size();
        // The array is never grown, and values past the end are dropped. With size 5, start 3 and
        // 4 new values, only 2 are copied.
        if (copySize > size() - start) copySize = size() - start;
        int[] newData = newVals.getInts();
        for (int i=0; i<copySize; i++) data[i+start] = newData[i];
    }

}
