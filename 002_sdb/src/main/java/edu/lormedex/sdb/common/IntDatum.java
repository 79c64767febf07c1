package edu.lormedex.sdb.common;

import java.util.Arrays;

/**
 * A implementation of {@link Datum} that stores ints. Integer.MIN_VALUE marks a NULL attribute,
 * as NaN does in FloatDatum and DoubleDatum; ints have no NaN, so the most negative int, which
 * no data set is expected to hold, is set aside for it (ShortDatum's -32767 plays the same part).
 * There is no one-value constructor: IntDatum(int) gives the size.
 */
public class IntDatum extends Datum
{
	private int[] values;

	/**
	 * The NULL marker.
	 */
	public static final int NULL = Integer.MIN_VALUE;
	
	/**
	 * Create a Datum of the given size and initialize each value to be NULL.
	 */
	public IntDatum(int numvalues)
	{
		values = new int[numvalues];
		// NULL marks an unset value, and isNull, setNull and toString all rely on this.
		Arrays.fill(values,NULL);
	}

	/**
	 * Create a Datum to hold the given values.
	 */
	public IntDatum(int[] values)
	{
		// Cloned so that later writes to the caller's array do not reach this Datum.
		this.values = (int[])values.clone();
	}

	/**
	 * Create a new Datum of the given size from the first numAttributes of a given values array.
	 */
	public IntDatum(int[] values, int startIndex, int numAttributes)
	{
		this.values = new int[numAttributes];
		for ( int i = 0; i < numAttributes; i++ )
		{
			this.values[i] = values[startIndex + i];
		}
	}


	/**
	 * Copy constructor.  Creates a new Datum that has its own references to all of the values from an existing Datum.
	 */
	public IntDatum(IntDatum d)
	{
		this.values = (int[])d.values.clone();
	}
    

	/**
	 * Convert any type of Datum into a IntDatum.  
	 */
	public IntDatum(Datum d)
	{
        // Each value comes from d.getInt, so a float NaN arrives as 0, not as NULL.
        int n = d.size();
		this.values = new int[n];
		for ( int i = 0; i < n; i++ )
			this.values[i] = d.getInt(i);
	}
    	
	/**
	 * Create a Datum to hold the values of an array of IntDatums.
	 */
	public IntDatum(IntDatum[] datums)
	{
		int totalSize = 0;
		int index = 0;
		// Sums the sizes first. Datums of sizes 2 and 3 give 5 values, in array order.
		for ( int i = 0; i < datums.length; i++ )
			totalSize += datums[i].size();
		values = new int[totalSize];
		for ( int i = 0; i < datums.length; i++ )
		{
			int datumSize = datums[i].size();
			for ( int j = 0; j < datumSize; j++ )
				values[index++] = datums[i].values[j];
		}
	}

    
	/**
	 * A simple overriding of Object.clone() to support the new copy constructor.
	 */
	public Object clone()
	{
		return new IntDatum(this);
	}

    
	/**
	 * Copies the values of this Datum into an already allocated Datum.
	 */
	public void copyTo(IntDatum d)
	{
		try
		{
			// d must hold at least this.values.length values. Any extra values in d keep their old
			// contents.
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
			// Runs to d's size: a smaller d gets only the first d.size() values, and a larger d
			// runs past this array.
			int n = d.size();
			for (int i = 0; i < n; i++)
				d.setInt(i, this.values[i]);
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
	 * Compares this IntDatum to another Object.  Two IntDatums are considered equal if they both
	 * are of the same size and contain the same values in the same order.  Comparison to non-IntDatum 
	 * values always returns false.
	 */
	public boolean equals(Object o)
	{
		try
		{
			// A null or non-IntDatum argument fails here, and the method returns false.
			IntDatum d = (IntDatum)o;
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
	 * Sets the value at field i to NULL.
	 */
	public void setNull(int i)
	{
		try
		{
			values[i] = NULL;
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			new SDBError(1,"Invalid attr index: " + i);
		}
	}    

	/**
	 * Sets the value at field i to v.
	 */
	public void setDouble(int i, double v)
	{
		try
		{
			// Truncates toward zero; NaN becomes 0 and out-of-range values saturate.
			values[i] = (int)v;
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			new SDBError(1,"Invalid attr index: " + i);
		}
	}
    
    
	/**
	 * Sets the value at field i to v.
	 */
	public void setFloat(int i, float v)
	{
		try
		{
			values[i] = (int)v;
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			new SDBError(1,"Invalid attr index: " + i);
		}
	}
    

	/**
	 * Sets the value at field i to v.
	 */
	public void setInt(int i, int v)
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
	 * Sets the value at field i to v.
	 */
	public void setShort(int i, short v)
	{
		try
		{
			values[i] = (int)v;
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			new SDBError(1,"Invalid attr index: " + i);
		}
	}
    

	/**
	 * Sets the value at field i to v.
	 */
	public void setByte(int i, byte v)
	{
		try
		{
			values[i] = (int)v;
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			new SDBError(1,"Invalid attr index: " + i);
		}
	}

    
    /**
     * Sets the values of this datum to the given values array starting at
     * startIndex and copying numAttributes values into this IntDatum.
     */
    public void setInts(int values[], int startIndex, int numAttributes)
    {
        try
        {
            // Needs startIndex + numAttributes within the source and numAttributes <= size().
            // Values written before a failing index stay written.
            for (int i = 0; i < numAttributes; i++)
                this.values[i] = values[startIndex + i];
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            new IllegalArgumentError(2, "Tried to assign to a IntDatum with too few attributes");
        }
    }
	
	/**
	 * Sets the values for the first numAttributes attributes of this Datum to the given values,
	 * where values[startIndex] corresponds to the first attribute of this Datum.
	 */
	public void setShorts(short values[], int startIndex, int numAttributes)
	{
		try
		{
			for (int i = 0; i < numAttributes; i++)
				this.values[i] = (int) values[startIndex + i];
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			new IllegalArgumentError(1, "Tried to assign to a IntDatum with too few attributes");
		}
	}
    
    
    /**
     * Return a new int array where a[i] corresponds to this IntDatums i-th attribute.
     */
    public int[] getInts()
    {
        // Returns a copy, so writes to it do not change this Datum.
        return (int[])values.clone();
    }
    
    /**
	 * Gets the value at field i.
	 */
	public double getDouble(int i)
	{
		try
		{
            // Every int widens exactly; NULL reads as -2147483648.0.
            return values[i];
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
            // Ints above 2^24 in magnitude round to the nearest float.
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
            return values[i];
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
            // The cast goes through int and keeps the low 16 bits, so 70000 becomes 4464.
            return (short)values[i];
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			new SDBError(1,"Invalid attr index: " + i);
		}
        catch (ArithmeticException aex)
        {
            new SDBError(1, "Error casting int to short");
        }
		return Short.MAX_VALUE;
	}
    

	/**
	 * Gets the value at field i.
	 */
	public byte getByte(int i)
	{
		try
		{
            // The cast goes through int and keeps the low 8 bits, so 300 becomes 44.
            return (byte)values[i];
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			new SDBError(1,"Invalid attr index: " + i);
		}
        catch (ArithmeticException aex)
        {
            new SDBError(1, "Error casting int to byte");
        }
		return Byte.MAX_VALUE;  
	}

    
	/**
	 * Gets the values of this Datum wrapped in an object of class Values.
	 */
	public Values getValues()
	{
		// Passes the backing array, not a clone as getInts does.
		return new IntValues(values);
	}
    
    
    /**
     * Returns whether the value in the given field is NULL.
     */
    public boolean isNull(int i)
    {
        try
        {
            return values[i] == NULL;
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {
            new SDBError(1,"Invalid attr index: " + i);
            // An invalid index is reported as NULL.
            return true;
        }
    }    

	/**
	 * Creates a new Datum whose attribute set is equal to this Datum's attribute set limited
	 * to the attributes in the given RecordSpec.
	 */
	public Datum subset(RecordSpec spec)
	{
		int specsize = spec.size();
		// The new datum starts all NULL before the spec's fields are copied in.
		IntDatum newdatum = new IntDatum(specsize);
		// Field i of the result is field spec.getFieldNumber(i) of this one.
		for (int i = 0; i < specsize; i++)
			newdatum.values[i] = this.values[spec.getFieldNumber(i)];
		return (Datum)newdatum;
	}

	public void subset(IntDatum d, RecordSpec spec)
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
			// Each value goes through d's setInt, so a NULL arrives as Integer.MIN_VALUE.
			for (int i = 0; i < specsize; i++)
				d.setInt(i, this.values[spec.getFieldNumber(i)]);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			new IllegalArgumentError(1,"RecordSpec was too large.");
		}	
	}
    

	/**
	 * Returns a textual representation of this Datum with each value in order surrounded by {}s and 
	 * separated from one another by ,s.  Null values will be represented by "null".
	 */
	public String toString()
	{
        int size = values.length;
        String result = new String("{");
        int i;
        int value;
        for (i = 0; i < size - 1; i++)
        {
        	value = values[i];
        	// NULL prints as null, e.g. {1, null, 2}.
        	if (value == NULL)
        		result = result + "null, ";
        	else result = result + values[i] + ", ";
        }
        if (size == 0)
        	result = result + "}";
        else if (values[i] == NULL)
        	result = result + "null}";
        else result = result + values[i] + "}";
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
		// 4 bytes per int, so 3 values give 12.
		return (values.length * 4);
	}
    
    
	/**
	 * Returns the storage type code for ints.  This will be used for downcasting.
	 */
	public int getStorageType()
	{
		// FloatDatum gives 8, which lets callers tell the two apart.
		return 7;
	}
}
