package edu.lormedex.sdb.common;

/**
 * Values wraps one array of a primitive type so that generic code can read and write it in any
 * number type. Each subclass stores one type (see getStorageType) and converts on every access.
 * Blocks keep their records in a Values, attribute after attribute, record after record.
 */
public abstract class Values
{
    /**
     * Returns the storage type code of the wrapped array (see StorageType; 11 for mixed bytes).
     */
    public abstract int getStorageType();

    /**
     * Returns the number of elements in the wrapped array.
     */
    public abstract int size();

    /**
     * Returns new Values that group every step-th element together: for size 6 and step 2 the
     * order becomes 0,2,4,1,3,5.
     */
    public abstract Values reorder(int step);

    /**
     * Returns new Values of the same type holding a copy of every element.
     */
    public abstract Values spawn();

    /**
     * Returns new Values of the same type holding count elements, taken from start on, every
     * stride-th one.
     */
    public abstract Values spawn(int start, int stride, int count);

    /**
     * Returns new Values of the same type holding the elements start, start+stride, ... up to the
     * end of this array: one attribute of interleaved records, where start is the attribute's
     * offset and stride the record length. Size 10, start 1 and stride 3 give elements 1, 4, 7.
     */
    public Values spawn(int start, int stride)
    {
        int count = 0;
        if (start < size())
            count = 1 + (size() - start - 1) / stride;
        return spawn(start, stride, count);
    }

    // Whole-array conversions. Each returns an array of size() elements; a subclass may return
    // its own array for its own type.
    public abstract double[] getDoubles();
    public abstract float[]  getFloats();
    public abstract int[]    getInts();
    public abstract short[]  getShorts();
    public abstract byte[]   getBytes();

    /**
     * Subclasses fill the caller's array themselves when its length is size(). For null or any
     * other length they come here, and a new array of size() elements is returned.
     */
    public double[] getDoubles(double[] filler)
    {
        return (double[]) getDoubles().clone();
    }

    public float[] getFloats(float[] filler)
    {
        return (float[]) getFloats().clone();
    }

    public int[] getInts(int[] filler)
    {
        return (int[]) getInts().clone();
    }

    public short[] getShorts(short[] filler)
    {
        return (short[]) getShorts().clone();
    }

    public byte[] getBytes(byte[] filler)
    {
        return (byte[]) getBytes().clone();
    }

    // Single cell access
    public abstract double getDouble(int index);
    public abstract float  getFloat(int index);
    public abstract int    getInt(int index);
    public abstract short  getShort(int index);
    public abstract byte   getByte(int index);

    // In-place modifiers
    public abstract void setDouble(int index, double val);
    public abstract void setFloat(int index, float val);
    public abstract void setInt(int index, int val);
    public abstract void setShort(int index, short val);
    public abstract void setByte(int index, byte val);

    /**
     * Replaces the contents with a copy of newVals, resizing to its size.
     */
    public abstract void setValues(Values newVals);

    /**
     * Copies newVals in from index start on, dropping what does not fit.
     */
    public abstract void setValues(int start, Values newVals);
}
