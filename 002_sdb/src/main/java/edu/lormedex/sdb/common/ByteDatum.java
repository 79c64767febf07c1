package edu.lormedex.sdb.common;

import java.util.Arrays;

/**
 * A implementation of {@link Datum} that stores bytes.
 */
public class ByteDatum extends Datum
{
	private byte[] values;
	
	/**
	 * Create a Datum of the given size and initialize each value to be NULL.
	 */
	public ByteDatum(int numvalues)
	{
		values = new byte[numvalues];
		// NULL is marked by 0xFF in every slot. Java bytes are signed, so this reads back as -1,
		// and a stored -1 cannot be told apart from NULL.
		Arrays.fill(values,(byte)0xFF);
	}

	/**
	 * Create a Datum to hold the given value.
	 */
	public ByteDatum(byte value)
	{
		values = new byte[1];
		values[0] = value;
	}

	/**
	 * Create a Datum to hold the given values.
	 */
	public ByteDatum(byte[] values)
	{
		// Cloned so that later writes to the caller's array do not reach this Datum.
		this.values = (byte[])values.clone();
	}

	/**
	 * Create a new Datum of the given size from the first numAttributes of a given values array.
	 */
	public ByteDatum(byte[] values, int startIndex, int numAttributes)
	{
		// Needs startIndex + numAttributes <= values.length, or the array access throws.
		this.values = new byte[numAttributes];
		for ( int i = 0; i < numAttributes; i++ )
		{
			this.values[i] = values[startIndex + i];
		}
	}

	/**
	 * Create a Datum to hold the given values.
	 */
	public ByteDatum(int[] values)
	{
        int n = values.length;
		this.values = new byte[values.length]; 
        
        // The cast keeps only the low 8 bits, e.g. 200 becomes -56 and 256 becomes 0.
        for (int i = 0; i < n; i++)
            this.values[i] = (byte) values[i];
	}

	/**
	 * Copy constructor.  Creates a new Datum that has its own references to all of the values from an existing Datum.
	 */
	public ByteDatum(ByteDatum d)
	{
		this.values = (byte[])d.values.clone();
	}
    

	/**
	 * Convert any type of Datum into a ByteDatum.  
	 */
	public ByteDatum(Datum d)
	{
		// Each value goes through d.getByte, so the narrowing follows d's own class.
		this.values = new byte[d.size()];
		for ( int i = 0; i < d.size(); i++ )
		{
			this.values[i] = d.getByte(i);
		}
	}
    	
	/**
	 * Create a Datum to hold the values of an array of ByteDatums.
	 */
	public ByteDatum(ByteDatum[] datums)
	{
		int totalSize = 0;
		int index = 0;
		// The first pass sums the sizes so the result is allocated once. Datums of sizes 2 and 3
		// give 5 values, in array order, and an empty array gives an empty Datum.
		for ( int i = 0; i < datums.length; i++ )
		{
			totalSize += datums[i].size();
		}
		values = new byte[totalSize];
		for ( int i = 0; i < datums.length; i++ )
		{
			int datumSize = datums[i].size();
			for ( int j = 0; j < datumSize; j++ )
			{
				values[index++] = datums[i].values[j];
			}
		}
	}

    
	/**
	 * A simple overriding of Object.clone() to support the new copy constructor.
	 */
	public Object clone()
	{
		return new ByteDatum(this);
	}

    
	/**
	 * Copies the values of this Datum into an already allocated Datum.
	 */
	public void copyTo(ByteDatum d)
	{
		try
		{
			// Copies this.values.length values, so d must be at least that long. Any extra values
			// in d keep their old contents.
			System.arraycopy(this.values,0,d.values,0,this.values.length);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			new SDBError(1,"Datum size mismatch.");
		}
		catch (NullPointerException e)
		{
			if (d == null)
				new IllegalArgumentError(1,"Argument Datum was null or had no data.");
			else
				new InternalFaultError(1,"This Datum has no data.");
		}
	}
    
    
	/**
	 * Copies the values of this Datum into an already allocated Datum.  If the Datums are of
	 * different classes or have different sizes, the necessary data conversions are performed.
	 */
	public void copyTo(Datum d)
	{
		try
		{
			// The loop runs to d's size, not this one. A smaller d gets only the first d.size()
			// values, and a larger d runs past this array.
			int n = d.size();
			for (int i = 0; i < n; i++)
				d.setByte(i, this.values[i]);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			new SDBError(1,"Datum size mismatch.");
		}
		catch (NullPointerException e)
		{
			if (d == null)
				new IllegalArgumentError(1,"Argument Datum was null.");
			else
				new InternalFaultError(1,"This Datum has no data.");
		}
	}

    
	/**
	 * Compares this ByteDatum to another Object.  Two ByteDatums are considered equal if they both
	 * are of the same size and contain the same values in the same order.  Comparison to non-ByteDatum 
	 * values always returns false.
	 */
	public boolean equals(Object o)
	{
		try
		{
			// A null or non-ByteDatum argument fails here, and the method returns false.
			ByteDatum d = (ByteDatum)o;
			if (d.values.length != this.values.length)
			{
				return false;
			}
			else
			{
				for (int i = 0; i < this.values.length; i++)
					if (this.values[i] != d.values[i]) return false;
			}
			return true;
		}
		catch (Exception e)
		{ }
		return false;
	}
    

	/**
	 * Sets the value at field i to v.
	 */
	public void setDouble(int i, double v)
	{
		try
		{
			// Java narrows double to byte through int: 300.7 becomes 300, then 44, and NaN becomes
			// 0.
			values[i] = (byte)v;
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			new SDBError(1,"Invalid attr index: " + i);
		}
        catch (ArithmeticException aex)
        {
            new SDBError(1, "Error casting double to byte");
        }
	}
    
    
	/**
	 * Sets the value at field i to v.
	 */
	public void setFloat(int i, float v)
	{
		try
		{
			values[i] = (byte)v;
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			new SDBError(1,"Invalid attr index: " + i);
		}
        catch (ArithmeticException aex)
        {
            new SDBError(1, "Error casting float to byte");
        }
	}
    

	/**
	 * Sets the value at field i to v.
	 */
	public void setInt(int i, int v)
	{
		try
		{
			// Keeps the low 8 bits, so 130 is stored as -126.
			values[i] = (byte)v;
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			new SDBError(1,"Invalid attr index: " + i);
		}
        catch (ArithmeticException aex)
        {
            new SDBError(1, "Error casting int to byte");
        }        
	}
    

	/**
	 * Sets the value at field i to v.
	 */
	public void setShort(int i, short v)
	{
		try
		{
			values[i] = (byte)v;
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			new SDBError(1,"Invalid attr index: " + i);
		}
        catch (ArithmeticException aex)
        {
            new SDBError(1, "Error casting short to byte");
        }
	}
    

	/**
	 * Sets the value at field i to v.
	 */
	public void setByte(int i, byte v)
	{
		try
		{
			values[i] = v;
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			new SDBError(1,"Invalid attr index: " + i);
		}
	}

    /**
     * Sets the first numAttributes of this Datum to the values starting at startIndex in values.
     */
    public void setBytes(byte values[], int startIndex, int numAttributes) 
    {
        try
        {
            // Values written before a failing index stay written.
            for (int i = 0; i < numAttributes; i++)
                this.values[i] = values[startIndex + i];
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            new IllegalArgumentError(2, "Tried to assign to a ByteDatum with too few attributes");
        }
    }
    
    
	/**
	 * Gets the value at field i.
	 */
	public double getDouble(int i)
	{
		try
		{
			// Widening keeps the sign, so 0xFF reads as -1.0.
			return (double)values[i];
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			new SDBError(1,"Invalid attr index: " + i);
		}
		return Double.NaN;
	}
    
    
	/**
	 * Gets the value at field i.
	 */
	public float getFloat(int i)
	{
		try
		{
			return (float)values[i];
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			new SDBError(1,"Invalid attr index: " + i);
		}
		return Float.NaN;
	}
    

	/**
	 * Gets the value at field i.
	 */
	public int getInt(int i)
	{
		try
		{
			return (int)values[i];
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			new SDBError(1,"Invalid attr index: " + i);
		}
		return Integer.MAX_VALUE;
	}
    

	/**
	 * Gets the value at field i.
	 */
	public short getShort(int i)
	{
		try
		{
			return (short)values[i];
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			new SDBError(1,"Invalid attr index: " + i);
		}
		return Byte.MAX_VALUE;
	}
    

	/**
	 * Gets the value at field i.
	 */
	public byte getByte(int i)
	{
        try
		{
            return values[i];
		}
		catch (ArrayIndexOutOfBoundsException e)
        {
            new SDBError(1,"Invalid attr index: " + i);
        }
		return Byte.MAX_VALUE;  
	}

    
	/**
	 * Gets the values of this Datum in an array.
	 */
	public byte[] getBytes()
	{
		// Returns a copy, so writes to it do not change this Datum.
		return (byte[])values.clone();
	}
    

	/**
	 * Gets the values of this Datum wrapped in an object of class Values.
	 */
	public Values getValues()
	{
		// Hands over the backing array itself, and ByteValues keeps that reference. Writes through
		// the returned Values therefore change this Datum.
		return new ByteValues(values);
	}
    
    
	/**
	 * Creates a new Datum whose attribute set is equal to this Datum's attribute set limited
	 * to the attributes in the given RecordSpec.
	 */
	public Datum subset(RecordSpec spec)
	{
		int specsize = spec.size();
		ByteDatum newdatum = new ByteDatum(specsize);
		for (int i = 0; i < specsize; i++)
			newdatum.values[i] = this.values[spec.getFieldNumber(i)];
		return (Datum)newdatum;
	}
    

	public void subset(ByteDatum d, RecordSpec spec)
	{
		int specsize = spec.size();
		try
		{
			for (int i = 0; i < specsize; i++)
				d.values[i] = this.values[spec.getFieldNumber(i)];
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			new IllegalArgumentError(1,"Argument datum was not large enough for RecordSpec.");
		}
	}
    

	/**
	 * Extracts a subset of this Datum according to a RecordSpec and copies the values into a 
	 * given Datum.  If the Datums are of different classes, the necessary data conversions will
	 * be performed.
	 */
	public void subset(Datum d, RecordSpec spec)
	{
		int specsize = spec.size();
		try
		{
			for (int i = 0; i < specsize; i++)
				d.setFloat(i, this.values[spec.getFieldNumber(i)]);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			new IllegalArgumentError(1,"RecordSpec was too large.");
		}	
	}
    

	/**
	 * Returns a textual representation of this Datum with each value in order surrounded by {}s and 
	 * separated from one another by ,s.
	 */
	public String toString()
	{
        int size = values.length;
        String result = new String("{");
        int i;
        // Every value but the last is followed by ", ", giving e.g. {1, 2, 3}.
        for (i = 0; i < size - 1; i++)
        	result = result +  values[i] + ", ";
        
        if (size > 0)
        	result = result + values[i];
        result = result + "}";
        
        return result;
		
	}
    

	/**
	 * Returns the size of this Datum (not its actual bytesize, but of how many values it stores).
	 */
	public int size()
	{
		return values.length;
	}
    
    
	/**
	 * Returns the size in bytes of this Datum in memory.
	 */
	public int byteSize()
	{
		// One byte per value, so this equals size().
		return (values.length);
	}
    
    
	/**
	 * Returns the storage type code for bytes.  This will be used for downcasting.
	 */
	public int getStorageType()
	{
		// Same code that ByteValues.getStorageType returns.
		return 2;
	}
}
