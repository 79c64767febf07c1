/*
 * Holds a short array behind the generic Values interface, widening each element to other numeric
 * types on read and narrowing on write. The array constructor and several accessors share the
 * array with the caller rather than copying it, so writes on either side show through; spawn and
 * setValues copy instead. Strided reads clip the request to the end of the array.
 */
package edu.lormedex.sdb.common;

/**
 * The Java implementation of Values for short datatypes.
 */
public class ShortValues extends Values {

    private short[] data;

    /**
     * Creates a ShortValues with null initialized data.
     */
    public ShortValues() {
        // Until an array is assigned, for example by setValues, any call that reads data fails on
        // the null array.
        data = null;
    }

    /**
     * Creates a ShortValues that references the given array.
     */
    public ShortValues(short[] shortArray) {
        data = shortArray;
    }

    /**
     * Creates a ShortValues with a new array of size <b>size</b>. Default value
     * of the array is 0.
     */
    public ShortValues(int size) {
        data = new short[size];
        for (int i = 0; i < size; i++)
            data[i] = 0;
    }

    /**
     * Sets the data point.
     */
    final public void setData(int index, short shortData) {
        data[index] = shortData;
    }

    /**
     * Returns StorageType.Short
     */
    public int getStorageType() {
        return StorageType.Short;
    }

    /**
     * Gets the length/size of the data array.
     */
    public int size() {
        return data.length;
    }

    /**
     * De-interleaves the data: it gathers every step-th element from offset 0, then from offset 1,
     * and so on. With six elements and step 2 the new order is indices 0, 2, 4, 1, 3, 5. For step
     * 0 or less the outer loop never runs and the result stays all zeros.
     */
    public Values reorder(int step) {
        ShortValues ret = new ShortValues(data.length);
        int newIndex = 0;
        for (int i = 0; i < step; i++) {
            for (int j = i; j < size(); j = j + step) {
                ret.data[newIndex++] = data[j];
            }
        }
        return ret;
    }

    public double[] getDoubles() {
        double[] ret = new double[size()];
        for (int i = 0; i < size(); i++) {
            ret[i] = data[i];
        }
        return ret;
    }

    public float[] getFloats() {
        float[] ret = new float[size()];
        for (int i = 0; i < size(); i++) {
            ret[i] = data[i];
        }
        return ret;
    }

    public int[] getInts() {
        int[] ret = new int[size()];
        for (int i = 0; i < size(); i++) {
            ret[i] = data[i];
        }
        return ret;
    }

    public short[] getShorts() {
        // Returns the internal array, not a copy.
        return data;
    }

    public byte[] getBytes() {
        byte[] ret = new byte[size()];
        for (int i = 0; i < size(); i++) {
            // The cast keeps only the low eight bits, so 300 becomes 44.
            ret[i] = (byte) data[i];
        }
        return ret;
    }

    public double[] getDoubles(double[] filler) {
        // The filler is reused only when its length matches the data exactly; any other filler,
        // including null, is passed to the Values implementation.
        if ((filler != null) && (data.length == filler.length)) {
            for (int i = 0; i < filler.length; i++) {
                filler[i] = data[i];
            }
            return filler;
        } else {
            return super.getDoubles(filler);
        }
    }

    public float[] getFloats(float[] filler) {
        if ((filler != null) && (data.length == filler.length)) {
            for (int i = 0; i < filler.length; i++) {
                filler[i] = data[i];
            }
            return filler;
        } else {
            return super.getFloats(filler);
        }
    }

    public int[] getInts(int[] filler) {
        if ((filler != null) && (data.length == filler.length)) {
            for (int i = 0; i < filler.length; i++) {
                filler[i] = data[i];
            }
            return filler;
        } else {
            return super.getInts(filler);
        }
    }

    public short[] getShorts(short[] filler) {
        if ((filler != null) && (data.length == filler.length)) {
            for (int i = 0; i < filler.length; i++) {
                filler[i] = data[i];
            }
            return filler;
        } else {
            return super.getShorts(filler);
        }
    }

    public byte[] getBytes(byte[] filler) {
        if ((filler != null) && (data.length == filler.length)) {
            for (int i = 0; i < filler.length; i++) {
                filler[i] = (byte) data[i];
            }
            return filler;
        } else {
            return super.getBytes(filler);
        }
    }

    public short getShort(int index) {
        return data[index];
    }

    public int getInt(int index) {
        return data[index];
    }

    public byte getByte(int index) {
        return (byte) data[index];
    }

    public float getFloat(int index) {
        return data[index];
    }

    public double getDouble(int index) {
        return data[index];
    }

    public short[] shortValues() {
        return data;
    }

    /**
     * Dangerous! Returns the internal array, not a copy.
     */
    public short[] getDataReference() {
        return data;
    }

    public short[] getShorts(int start, int stride, int num) {
        // Example: size 10, start 2, stride 3 and num 5 give a last index of 14, so num clips to 1
        // + (10 - 2 - 1) / 3 = 3 and the result holds indices 2, 5 and 8. A start at or past the
        // end gives an empty array.
        int lastRequestedIndex = start + (num - 1) * stride;

        if (start >= size()) {
            num = 0;
        } else if (lastRequestedIndex >= size()) {
            num = 1 + ((size() - start - 1) / stride);
        }
        short[] ret = new short[num];

        for (int i = 0, offset = start; i < num; i++, offset += stride) {
            ret[i] = data[offset];
        }
        return ret;

    }

    public Values spawn() {
        // Clones the array, so the new object is independent of this one.
        return new ShortValues((short[]) data.clone());
    }

    public Values spawn(int start, int stride, int count) {
        return new ShortValues(getShorts(start, stride, count));
    }

    public void setDouble(int index, double val) {
        // Java narrows double to short through int, so 40000.0 becomes -25536.
        data[index] = (short) val;
    }

    public void setFloat(int index, float val) {
        data[index] = (short) val;
    }

    public void setInt(int index, int val) {
        data[index] = (short) val;
    }

    public void setShort(int index, short val) {
        data[index] = val;
    }

    public void setByte(int index, byte val) {
        data[index] = (short) val;
    }

    public void setValues(Values newVals) {
        // Another ShortValues is cloned directly; any other type is read through getShorts and
        // copied into a fresh array of its size.
        if (newVals instanceof ShortValues) {
            data = (short[]) (((ShortValues) newVals).data).clone();
        } else {
            short[] newData = newVals.getShorts();
            data = new short[newVals.size()];
            for (int i = 0; i < newVals.size(); i++) {
                data[i] = newData[i];
            }
        }
    }

    public void setValues(int start, Values newVals) {
        int copySize = newVals.size();
        // Clips the copy to the room left after start: with size 8, start 6 and five new values,
        // only two are copied.
        if (copySize > size() - start) {
            copySize = size() - start;
        }
        short[] newData = newVals.getShorts();
        for (int i = 0; i < copySize; i++) {
            data[i + start] = newData[i];
        }
    }
}
