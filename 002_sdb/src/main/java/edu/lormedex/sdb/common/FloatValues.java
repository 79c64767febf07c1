package edu.lormedex.sdb.common;

/**
 * Holds a float array and converts per element on read and write. Conversions are plain Java
 * casts: doubles are rounded when stored, and narrower reads keep only the low bits of the int.
 */
public class FloatValues extends Values {

    private float [] data;

    public FloatValues() {
        data = null;
    }

    public FloatValues(float[] floatArray) {
        data = floatArray;
    }

    /**
     * Cells start as NaN rather than 0.0, as in DoubleValues, so a cell never set can be told
     * apart from a stored zero.
     */
    public FloatValues(int size) {
        data = new float[size];
        for (int i=0; i<size; i++)
            data[i] = Float.NaN;
    }

    public Values spawn() {
        // Clones the array, so the spawned values never share storage with this one.
        return new FloatValues( (float[])data.clone() );
    }

    public Values spawn(int start, int stride, int count) {
        return new FloatValues( getFloats(start,stride,count) );
    }

    /**
     * Groups every step-th element together. For size 6 and step 2 the order becomes indices
     * 0,2,4,1,3,5. A step of 0 or less skips the loops and leaves every cell NaN.
     */
    public Values reorder(int step) {
        FloatValues ret = new FloatValues(size());
        int newIndex=0;
        for (int i=0; i<step; i++)
            for (int j=i; j<size(); j+=step)
                ret.data[newIndex++] = data[j];
        return ret;
    }

	public final void setData(int index, float floatData) {
		data[index] = floatData;
	}
	
    public int getStorageType() { return 8; }

    public int size() { return data.length; }

    public double [] getDoubles() {
        double[] ret = new double[size()]; 
        for (int i=0; i<size(); i++) ret[i] = (double) data[i];
        return ret;
    }

    /**
     * Returns the backing array itself, so writes to it change these values.
     */
    public float[]  getFloats() { return data; }
    public int[]    getInts() {
        int[] ret = new int[size()]; 
        // A float-to-int cast turns NaN into 0 and clamps out-of-range values to the int limits.
        // The short and byte casts further down then keep only the low bits of that int.
        for (int i=0; i<size(); i++) ret[i] = (int) data[i];
        return ret;
    }
    public short[]  getShorts() {
        short[] ret = new short[size()]; 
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
        for (int i=0; i<filler.length; i++) filler[i] = data[i];
        return filler;
    }
    public int[]    getInts(int[] filler) {
        if ( filler == null || data.length != filler.length ) 
            return super.getInts( filler );
        for (int i=0; i<filler.length; i++) filler[i] = (int) data[i];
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
    public float  getFloat (int index) { return data[index]; }
    public int    getInt   (int index) { return (int)    data[index]; }
    public short  getShort (int index) { return (short)  data[index]; }
    public byte   getByte  (int index) { return (byte)   data[index]; }
    public double getDouble(int index) { return (double) data[index]; }

    public float[] floatValues() { return data; }

    // Direct access to values
	public float[] getDataReference() { return data; }

    // Stride access
    public float[] getFloats(int start, int stride, int num) {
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
        float[] ret = new float[num];
        for (int i=0, offset=start; i<num; i++, offset+=stride)
            ret[i] = data[offset];
        return ret;
    }
 
    // In-place modifiers
    public void setDouble(int index, double val) { data[index] = (float) val; }
    public void setFloat (int index, float val)  { data[index] = val; }
    public void setInt   (int index, int val)    { data[index] = (float) val; }
    public void setShort (int index, short val)  { data[index] = (float) val; }
    public void setByte  (int index, byte val)   { data[index] = (float) val; }
    // Inplace modifiers
    public void setValues(Values newVals) {
        // Copies instead of sharing, so later changes to newVals do not reach this object.
        if (newVals instanceof FloatValues) 
            data = (float []) ( (FloatValues)newVals).data.clone();
        else {
            float[] newData = newVals.getFloats();
            data = new float[newVals.size()];
            for (int i=0; i<newVals.size(); i++) data[i] = newData[i];
        }
    }
    public void setValues(int start, Values newVals) {
        int copySize = newVals.size();
        // The array is never grown, and values past the end are dropped. With size 5, start 3 and
        // 4 new values, only 2 are copied.
        if (copySize > size() - start) copySize = size() - start;
        float[] newData = newVals.getFloats();
        for (int i=0; i<copySize; i++) data[i+start] = newData[i];
    }

}
