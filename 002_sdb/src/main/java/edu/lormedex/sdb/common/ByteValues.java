package edu.lormedex.sdb.common;

/**
 *
 * The ByteValues class obviates the need to wrap data arrays of primitive type so that
 * they may be used by generic methods.  A ByteValues object 
 * provides a set of method overloadings to other Values types in order to make
 * it easier to write functions that can handle any number type.
 *
 */
public class ByteValues extends Values
{
	private byte[] data;
	
    public ByteValues()
    {
        // No array exists until setValues assigns one, and size() needs an array.
        data = null;
    }
    
	/**
	 * Create a byte version of Values that wraps the given array.
	 */
	public ByteValues(byte[] byteArray)
	{
        data = byteArray;
	}
    
    /**
     * Creates a new ByteValues object with a data array of size 'size'.
     */
    public ByteValues(int size)
    {
        data = new byte[size];
    }
    
    /**
     * Creates a new ByteValues object with a new data array that is equal to
     * the contents of this ByteValues object.
     */
    public Values spawn()
    {
        // Gives an independent copy, unlike the constructor that takes an array.
        return new ByteValues(((byte[]) data.clone()));
    }
	
	public Values spawn(int start, int stride, int count)
	{
		// Takes the clamped range from getBytes(start, stride, count).
		return new ByteValues(getBytes(start, stride, count));
	}
    
    public final void setData(int index, byte byteData)
    {
        data[index] = byteData;
    }

	/**
	 * Returns the storage type code for bytes.
	 */
	public int getStorageType()
	{
		return 2;
	}

    
	/**
	 * Returns the number of elements that are accessible in this array
	 */
	public int size()
	{
		return data.length;
	}

    public Values reorder(int step)
    {
        // Groups elements by index modulo step: size 6 with step 2 gives the order 0,2,4,1,3,5. A
        // step of 0 runs no loop and leaves all zeros.
        ByteValues ret = new ByteValues(size());
        int newIndex = 0;
        for (int i = 0; i < step; i++)
            for (int j = i; j < size(); j+= step)
            {
                ret.data[newIndex++] = data[j];
            }
        return ret;
    }

	public void setDouble(int index, double val)
    {
        data[index] = (byte) val;
    }

	public void setFloat(int index, float val)
    {
        data[index] = (byte) val;
    }

	public void setInt(int index, int val)
    {
        data[index] = (byte) val;
    }

	public void setShort(int index, short val)
    {
        data[index] = (byte) val;
    }

	public void setByte(int index, byte val)
    {
        data[index] = val;
    }
    
	public void setValues(Values newVals)
    {
        // A ByteValues source is cloned so the two objects do not share one array. The size
        // becomes that of newVals.
        if (newVals instanceof ByteValues)
            data = (byte[])(((ByteValues) newVals).data.clone());
        else
        {
            byte[] newData = newVals.getBytes();
            data = new byte[newVals.size()];
            for (int i = 0; i < newVals.size(); i++)
                data[i] = newData[i];
        }
    }
    
	public void setValues(int start, Values newVals)
    {
        int copySize = newVals.size();
        // The copy is clipped to the room left after start: size 10, start 8 and 5 new values copy
        // only 2.
        if (copySize > size() - start)
            copySize = size() - start;
        byte[] newData = newVals.getBytes();
        for (int i = 0; i < copySize; i++)
            data[i+start] = newData[i];
    }
    
	public double[] getDoubles()
    {
        double[] ret = new double[size()];
        for (int i = 0; i < size(); i++)
            ret[i] = (double) data[i];
        return ret;
    }

	public float[] getFloats()
    {
        float[] ret = new float[size()];
        for (int i = 0; i < size(); i++)
            ret[i] = (float) data[i];
        return ret;
        
    }

	public int[] getInts()
    {
        int[] ret = new int[size()];
        for (int i = 0; i < size(); i++)
            ret[i] = (int) data[i];
        return ret;
    }

	public short[] getShorts()
    {
        short[] ret = new short[size()];
        for (int i = 0; i < size(); i++)
            ret[i] = (short) data[i];
        return ret;
    }

	public byte[] getBytes()
    {
        // Returns the wrapped array itself, not a copy.
        return data;
    }

	public double[] getDoubles(double[] filler)
    {
        // The filler is reused only when its length matches exactly; otherwise the superclass
        // handles it.
        if (filler == null || data.length != filler.length)
            return super.getDoubles(filler);
        for (int i = 0; i < filler.length; i++)
            filler[i] = (double) data[i];
        return filler;
    }

	public float[] getFloats(float[] filler)
    {
        if (filler == null || data.length != filler.length)
            return super.getFloats(filler);
        for (int i = 0; i < filler.length; i++)
            filler[i] = (float) data[i];
        return filler;
    }

	public int[] getInts(int[] filler)
    {
        if (filler == null || data.length != filler.length)
            return super.getInts(filler);
        for (int i = 0; i < filler.length; i++)
            filler[i] = (int) data[i];
        return filler;
    }

	public short[] getShorts(short[] filler)
    {
        if (filler == null || data.length != filler.length)
            return super.getShorts(filler);
        for (int i = 0; i < filler.length; i++)
            filler[i] = (short) data[i];
        return filler;
    }

	public byte[] getBytes(byte[] filler)
    {
        if (filler == null || data.length != filler.length)
            return super.getBytes(filler);
        for (int i = 0; i < filler.length; i++)
            filler[i] = (byte) data[i];
        return filler;
    }

	public float getFloat(int index)
    {
        return (float) data[index];
    }

	public double getDouble(int index)
    {
        return (double) data[index];
    }

	public int getInt(int index)
    {
        return (int) data[index];
    }

	public short getShort(int index)
    {
        return (short) data[index];
    }

	public byte getByte(int index)
    {
        return (byte) data[index];
    }

    public byte[] byteValues()
    {
        return data;
    }
    
    public byte[] getDataReference()
    {
    	return data;
    }
    
	public byte[] getBytes(int start, int stride, int num)
    {
        // Clamps num so no index past the end is read. With size 10, start 2, stride 3 and num 5,
        // the last index is 14, so num becomes 1 + 7/3 = 3 and reads 2, 5, 8. A start at or past
        // the end gives an empty array. The division is reached only when start < size(), so
        // stride is then nonzero.
        int lastRequestedIndex = start + (num - 1) * stride;
        if (start >= size())
            num = 0;
        else if (lastRequestedIndex >= size())
            num = 1 + (size() - start - 1)/stride;
        
        byte[] ret = new byte[num];
        for (int i = 0, offset = start; i < num; i++, offset += stride)
            ret[i] = data[offset];
        return ret;
    }

}
