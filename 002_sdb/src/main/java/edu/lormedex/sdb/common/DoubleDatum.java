package edu.lormedex.sdb.common;

import java.util.Arrays;

/**
 * A implementation of {@link Datum} that stores doubles.
 */
public class DoubleDatum extends Datum
{
	private double[] values;
	
	/**
	 * Create a Datum of the given size and initialize each value to be NULL.
	 */
	public DoubleDatum(int numvalues)
	{
		values = new double[numvalues];
		// NaN marks NULL, and isNull, setNull and toString all rely on this.
		Arrays.fill(values,Double.NaN);
	}

	/**
	 * Create a Datum to hold the given value.
	 */
	public DoubleDatum(double value)
	{
		values = new double[1];
		values[0] = value;
	}

	/**
	 * Create a Datum to hold the given values.
	 */
	public DoubleDatum(double[] values)
	{
		// Cloned so that later writes to the caller's array do not reach this Datum.
		this.values = (double[])values.clone();
	}

	/**
	 * Create a new Datum of the given size from the first numAttributes of a given values array.
	 */
	public DoubleDatum(double[] values, int startIndex, int numAttributes)
	{
		this.values = new double[numAttributes];
		for ( int i = 0; i < numAttributes; i++ )
		{
			this.values[i] = values[startIndex + i];
		}
	}

	/**
	 * Create a Datum to hold the given values.
	 */
	public DoubleDatum(int[] values)
	{
        int n = values.length;
		this.values = new double[values.length]; 
        
        // Every int fits a double exactly, so no value changes.
        for (int i = 0; i < n; i++)
            this.values[i] = (double) values[i];
        
	}

	/**
	 * Copy constructor.  Creates a new Datum that has its own references to all of the values from an existing Datum.
	 */
	public DoubleDatum(DoubleDatum d)
	{
		this.values = (double[])d.values.clone();
	}
    

	/**
	 * Convert any type of Datum into a DoubleDatum.  
	 */
	public DoubleDatum(Datum d)
	{
        // Each value comes from d.getDouble, so how NULL carries over depends on d's class.
        int n = d.size();
		this.values = new double[n];
		for ( int i = 0; i < n; i++ )
			this.values[i] = d.getDouble(i);
	}
    	
	/**
	 * Create a Datum to hold the values of an array of DoubleDatums.
	 */
	public DoubleDatum(DoubleDatum[] datums)
	{
		int totalSize = 0;
		int index = 0;
		// Sums the sizes first. Datums of sizes 2 and 3 give 5 values, in array order.
		for ( int i = 0; i < datums.length; i++ )
			totalSize += datums[i].size();
		values = new double[totalSize];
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
		return new DoubleDatum(this);
	}

    
	/**
	 * Copies the values of this Datum into an already allocated Datum.
	 */
	public void copyTo(DoubleDatum d)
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
				d.setDouble(i, this.values[i]);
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
	 * Compares this DoubleDatum to another Object.  Two DoubleDatums are considered equal if they both
	 * are of the same size and contain the same values in the same order.  Comparison to non-DoubleDatum 
	 * values always returns false.
	 */
	public boolean equals(Object o)
	{
		try
		{
			// A null or non-DoubleDatum argument fails here, and the method returns false.
			DoubleDatum d = (DoubleDatum)o;
			if (d.values.length != this.values.length)
			{
				return false;
			}
			else
			{
				// NaN != NaN, so fields that are NULL in both datums are treated as equal here.
				for (int i = 0; i < this.values.length; i++)
					if (this.values[i] != d.values[i]
						&& !(Double.isNaN(this.values[i]) && Double.isNaN(d.values[i]))) return false;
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
			values[i] = Double.NaN;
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
	public void setFloat(int i, float v)
	{
		try
		{
			values[i] = (double)v;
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
			values[i] = (double)v;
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
			values[i] = (double)v;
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
			values[i] = (double)v;
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			new SDBError(1,"Invalid attr index: " + i);
		}
	}

    
    /**
     * Sets the values of this datum to the given values array starting at
     * startIndex and copying numAttributes values into this DoubleDatum.
     */
    public void setDoubles(double values[], int startIndex, int numAttributes)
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
            new IllegalArgumentError(2, "Tried to assign to a DoubleDatum with too few attributes");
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
				this.values[i] = (double) values[startIndex + i];
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			new IllegalArgumentError(1, "Tried to assign to a ShortDatum with too few attributes");
		}
	}
    
    
    /**
     * Return a new double array where d[i] corresponds to this DoubleDatums i-th attribute.
     */
    public double[] getDoubles()
    {
        // Returns a copy, so writes to it do not change this Datum.
        return (double[])values.clone();
    }
    
    /**
	 * Gets the value at field i.
	 */
	public double getDouble(int i)
	{
		try
		{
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
            // Doubles outside float range become Infinity, and others round to the nearest float.
            // NaN stays NaN.
            return (float)values[i];
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			new SDBError(1,"Invalid attr index: " + i);
		}
        catch (ArithmeticException aex)
        {
            new SDBError(1, "Error casting double to float");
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
            // NaN casts to 0, and out-of-range values saturate to Integer.MIN_VALUE or MAX_VALUE.
            // A NULL therefore reads as 0 here.
            return (int)values[i];
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			new SDBError(1,"Invalid attr index: " + i);
		}
        catch (ArithmeticException aex)
        {
            new SDBError(1, "Error casting double to int");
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
            // The cast goes through int and keeps the low 16 bits, so 70000.0 becomes 4464.
            return (short)values[i];
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			new SDBError(1,"Invalid attr index: " + i);
		}
        catch (ArithmeticException aex)
        {
            new SDBError(1, "Error casting double to short");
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
            // The cast goes through int and keeps the low 8 bits, so 300.7 becomes 44.
            return (byte)values[i];
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			new SDBError(1,"Invalid attr index: " + i);
		}
        catch (ArithmeticException aex)
        {
            new SDBError(1, "Error casting double to byte");
        }
		return Byte.MAX_VALUE;  
	}

    
	/**
	 * Gets the values of this Datum wrapped in an object of class Values.
	 */
	public Values getValues()
	{
		// Passes the backing array, not a clone as getDoubles does.
		return new DoubleValues(values);
	}
    
    
    /**
     * Returns whether the value in the given field is NULL.
     */
    public boolean isNull(int i)
    {
        try
        {
            return Double.isNaN(values[i]);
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
		// The new datum starts all NaN before the spec's fields are copied in.
		DoubleDatum newdatum = new DoubleDatum(specsize);
		// Field i of the result is field spec.getFieldNumber(i) of this one.
		for (int i = 0; i < specsize; i++)
			newdatum.values[i] = this.values[spec.getFieldNumber(i)];
		return (Datum)newdatum;
	}

	public void subset(DoubleDatum d, RecordSpec spec)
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
			// Each value goes through d's setDouble, so a NaN NULL is converted by d's own rules.
			for (int i = 0; i < specsize; i++)
				d.setDouble(i, this.values[spec.getFieldNumber(i)]);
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
        if (size == 0)
        	return "{}";
        String result = new String("{");
        int i;
        double value;
        for (i = 0; i < size - 1; i++)
        {
        	value = values[i];
        	// NaN prints as null, e.g. {1.0, null, 2.5}.
        	if (Double.isNaN(value))
        		result = result + "null, ";
        	else result = result + values[i] + ", ";
        }
        if (Double.isNaN(values[i]))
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
		// 8 bytes per double, so 3 values give 24.
		return (values.length * 8);
	}
    
    
	/**
	 * Returns the storage type code for doubles.  This will be used for downcasting.
	 */
	public int getStorageType()
	{
		// Differs from ByteDatum's 2, which lets callers tell the two apart.
		return 9;
	}
}
