package edu.lormedex.sdb.common;

import java.util.Arrays;

/**
 * ShortDatum implements an ordered sequence of Short data.
 * ShortDatum stores all shorts internally, providing automated
 * type conversions when setting or returning other types.
 *
 */
public class ShortDatum extends Datum {
	/**
	 * Every attribute is stored as a short, and every typed getter and setter converts to or from
	 * this array. byteSize counts two bytes per entry.
	 */
	private short [] values; 

	/**
	 * Constructs a new ShortDatum containing -32767 in all attributes.
	 *
	 * @param numvalues the number of attributes the Datum holds data for.
	 */
	public ShortDatum (int numvalues) {
		values = new short[numvalues];
		// Each attribute holds -32767 until it is set.
		Arrays.fill(values,(short)-32767);
	}

	/**
	 * Constructs a new one attribute ShortDatum, containing short
	 * value i as its one attribute value.
	 *
	 * @param i the constructed Datum's one attribute in short form.
	 */
	public ShortDatum(short i) {
		values = new short[1];
		values[0] = i;
	}

	/**
	 * Constructs a new ShortDatum, initializing its values from an array.
	 *
	 * @param values an array containing the values for this Datum.
	 * <b>Note</b>: the array is copied, not simply referenced, so that
	 * changes to the argument array after the Datum is initialized have
	 * no effect on it.
	 */
	public ShortDatum (short [] values) {
		this.values = (short[]) values.clone();
	}

	/**
	 * Constructs a new ShortDatum, initializing its values from an array.
	 * Only numAttributes attributes are copied, starting from values[startIndex].
	 *
	 * @param values an array containing the values for this Datum.
	 * @param startIndex an index into values marking the first attribute that should be included.
	 * @param numAttributes the number of attributes that should be included.
	 */
	public ShortDatum (short [] values, int startIndex, int numAttributes) {
		// Copies values[startIndex] through values[startIndex+numAttributes-1]. For startIndex 2
		// and numAttributes 3 that is values[2], values[3] and values[4]. A source that is too
		// short throws here, because nothing catches the exception.
		this.values = new short[numAttributes];
		for (int i=0; i < numAttributes; i++) {
			this.values[i] = values[startIndex+i];
		}
	}

	/**
	 * Constructs a new ShortDatum, initializing its values from an array.
	 * The array is converted to short values.
	 *
	 * @param values an array containing the values for this Datum.
	 */
	public ShortDatum (int [] values) {
		int n = values.length;
		this.values = new short[values.length];
		// The narrowing cast keeps the low 16 bits, so 70000 is stored as 4464.
		for (int i = 0; i < n; i++)
			this.values[i] = (short) values[i];
	}

	/**
	 * Constructs a new ShortDatum, filling it with a copy of the values
	 * from an existing ShortDatum.
	 *
	 * @param d the Datum to initialize this one's values from.
	 */
	public ShortDatum(ShortDatum d) {
		values = (short[]) d.values.clone();
	}

	/**
	 * Each attribute comes from d.getShort(i), so the result depends on how d narrows its own
	 * type.
	 */
	public ShortDatum(Datum d) {
		values = new short[d.size()];
		for (int i=0; i < d.size(); i++) {
			values[i]=d.getShort(i);
		}
	}

	/**
	 * Creates a single ShortDatum out of an array of datums.  
	 *
	 * @param datums the Datums to collapse into this ShortDatum.
	 */
	public ShortDatum (ShortDatum[]datums) {
		int i,j,k;
		int datumSize;
		int totalSize=0;

		// The first pass only sizes the result. The second pass concatenates in array order, so
		// datums of sizes 2 and 3 give 5 values. A null element throws NullPointerException.
		for (i=0; i<datums.length;i++)
		{
			totalSize+=datums[i].size();
		}
		values = new short[totalSize];
		k=0;
		for (i=0; i < datums.length; i++) {
			datumSize = datums[i].size();
			for (j=0;j<datumSize;j++)
			{
				values[k++]= datums[i].values [j];
			}
		}
	}


	/**
	 * Returns an object clone of this Datum.  The clone has its own copy of
	 * each of the attribute values of this Datum, and is not a pointer
	 * reference to the same Datum.
	 *
	 * @return an object clone of this Datum.
	 */
	public Object clone() {
		// The copy constructor clones the array, so the clone shares no storage with this Datum.
		return new ShortDatum(this);
	}
    
	/**
	 * Copies the values of this ShortDatum to an input argument, overwriting
	 * whatever else was there before.
	 *
	 * @param d a ShortDatum to fill with this one's data.
	 */
	public void copyTo(ShortDatum d) {
		try {
			// Exactly this.values.length entries are copied. A shorter target gives the
			// size-mismatch error, and a longer target keeps its trailing values.
			System.arraycopy(this.values, 0, d.values, 0, this.values.length);
		}
		catch (ArrayIndexOutOfBoundsException e) {
			new SDBError(1, "Datum size mismatch.");
		} catch (NullPointerException e) {
			// This separates a null argument from this Datum having a null array.
			if (d == null)
				new IllegalArgumentError(1, "Argument Datum was null or had no data.");
			else
				new InternalFaultError(1, "This Datum has no data.");
		}
	}

	/**
	 * Copies the values of this ShortDatum to an input argument, overwriting
	 * whatever else was there before.  This call is different from
	 * copyTo(ShortDatum d) in that it must make type conversions.
	 *
	 * @param d a Datum to fill with this one's data.
	 */
	public void copyTo(Datum d) {
		try {
			// The loop runs to d.size(), not this size. If d is larger, reading values[i] reaches
			// the mismatch handler. If d is smaller, the extra values here are left out.
			int n = d.size();
			for (int i=0;i<n;i++)
				d.setShort(i, values[i]);
		}
		catch (ArrayIndexOutOfBoundsException e) {
			new SDBError(1, "Datum size mismatch.");
		} catch (NullPointerException e) {
			if (d == null)
				new IllegalArgumentError(1, "Argument Datum was null.");
			else
				new InternalFaultError(1, "This Datum has no data.");
		}
	}

	/**
	 * Tests whether another ShortDatum is equivalent to this one, by value.
	 *
	 * @param o the ShortDatum object to test for equality.
	 *
	 * @return whether those object's have the same numbers
	 * of attributes, and all the same values for attributes of the same index.
	 */
    public boolean equals(Object o) {
	// A null argument, a different class or a null array all reach the catch and give false.
	try {
	    ShortDatum d = (ShortDatum) o;

	    if (d.values.length != this.values.length)
		return false;
	    for (int i=0; i < this.values.length; i++) {
		if (this.values[i] != d.values[i])
		    return false;
	    }
	    return true;
	} catch (Exception e) {
	    return false;
	}
    } 

	/**
	 * Sets the ith attribute of this Datum to a given double value.
	 * Type conversion is performed, given that the type of the Datum's
	 * data is short, it will be cast to short value. 
	 *
	 * @param i the index of the value to overwrite.
	 * @param v the double value to set the the values of the ith attribute.
	 */
	public void setDouble(int i, double v) {
		// A double cast to short goes through int first: 3.9 becomes 3, and 40000.0 becomes 40000,
		// which is stored as -25536.
		try {
			values[i] = (short)v;
		} catch (ArrayIndexOutOfBoundsException ex) {
			new SDBError(1, "Invalid attr index: " + i);
		} catch (ArithmeticException aex) {
			new SDBError(1, "Error casting double to short");
		}
	}

	/**
	 * Sets the ith attribute of this Datum to a given float value.
	 * Type conversion is performed, given that the type of the Datum's
	 * data is short, it will be cast to short value. 
	 *
	 * @param i the index of the value to overwrite.
	 * @param v the float value to set the the values of the ith attribute.
	 */
public void setFloat(int i, float v) {
	try {
	    values[i] = (short)v;
	} catch (ArrayIndexOutOfBoundsException ex) {
		new SDBError(1, "Invalid attr index: "+i);
	} catch (ArithmeticException aex) {
		new SDBError(1, "Error casting float to short");
	}
}

	/**
	 * Sets the ith attribute of this Datum to a given int value.
	 * Type conversion is performed, given that the type of the Datum's
	 * data is short, it will be cast to short value. 
	 *
	 * @param i the index of the value to overwrite.
	 * @param v the int value to set the the values of the ith attribute.
	 */
	 public void setInt(int i,int v) {
		 try {
			 // Only the low 16 bits are kept, so 65537 is stored as 1.
			 values[i] = (short)v;
		 } catch (ArrayIndexOutOfBoundsException ex) {
			 new SDBError(1, "Invalid attr index: " + i);
		 } catch (ArithmeticException aex) {
			 new SDBError(1, "Error casting int to short");
		 }
	 }

	/**
	 * Sets the ith attribute of this Datum to a given short value.
	 *
	 * @param i the index of the value to overwrite.
	 * @param v the short value to set the the values of the ith attribute.
	 */
public void setShort(int i,short v) {
	try {
	    values[i] = v;
	} catch (ArrayIndexOutOfBoundsException ex) {
	    new SDBError(1, "Invalid attr index: " + i);
	}
}

	/**
	 * Sets the ith attribute of this Datum to a given byte value.
	 * Type conversion is performed, given that the type of the Datum's
	 * data is short, it will be widened to short value. 
	 *
	 * @param i the index of the value to overwrite.
	 * @param v the byte value to set the the values of the ith attribute.
	 */
	public void setByte(int i,byte v) {
		try {
			// Widening keeps the sign, so byte -1 stays -1.
			values[i] = (short)v;
		} catch (ArrayIndexOutOfBoundsException ex) {
			new SDBError(1, "Invalid attr index: " + i);
		}
	}
	/**
	 * Sets the first numAttributes attributes of this Datum to the
	 * values in a given short array, starting at values[startIndex].
	 *
	 * @param values a short array to copy into the Datum's values.
	 * @param startIndex the index of the first value to copy.
	 * @param numAttributes the number of values to copy.
     */
	public void setShorts(short [] values, int startIndex,int numAttributes) {
		try {
			// Writes start at index 0 of this Datum whatever startIndex is. If either array runs
			// out, the entries written before the overrun remain changed.
			for (int i=0; i < numAttributes; i++) {
				this.values[i] = values[startIndex+i];
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			new IllegalArgumentError(1,
									 "Tried to assign to a ShortDatum with too few attributes");
		}
	}

	/**
	 * Assigns an array of values to the Datum, and is the same as calling
	 * {@link setShorts(short []) setShorts(short [])}.
	 *
	 * @param data the data to set the Datum's values to.
     */
	public void assign(short[] data) {
		setShorts(data);
	}

	/**
	 * Assigns a chunk of an array of values to this ShortDatum, and is the same as calling
	 * {@link setShorts(short[], int, int) setShorts(short[], int, int)} with
	 * values, i * numAttributes, numAttributes params.
	 *
	 * @param values the data to set the Datum's values from.
     */
	public void assign(short [] values, int i, int numAttributes) {
		// values is treated as consecutive records of numAttributes each. For i = 2 and
		// numAttributes = 3, this reads values[6..8].
		setShorts(values,(i * numAttributes),numAttributes);
	}

	/**
	 * Returns the ith attribute of this Datum.  Type conversion performed, given
	 * that the type of the Datum's data is short, it will be cast to double value. 
	 *
	 * @param i the index of the value that is requested.
	 * 
	 * @return the value of the ith attribute as a double.
	 */
	public double getDouble(int i) {
		try {
			return values[i];
		} catch (ArrayIndexOutOfBoundsException ex) {
			new SDBError(1, "Invalid attr index: " + i);
			// After an invalid index is reported, each getter returns a fixed value: NaN here,
			// Integer.MAX_VALUE, Short.MAX_VALUE or Byte.MAX_VALUE in the others. The last three
			// are also values a Datum can hold.
			return Double.NaN;
		}
	}

	/**
	 * Returns the ith attribute of this Datum.  Type conversion performed, given
	 * that the type of the Datum's data is short, it will be cast to float value. 
	 *
	 * @param i the index of the value that is requested.
	 * 
	 * @return the value of the ith attribute as a float.
	 */
public float getFloat(int i) {
	try {
	    return values[i];
	} catch (ArrayIndexOutOfBoundsException ex) {
		new SDBError(1, "Invalid attr index: "+i);
		return Float.NaN;
	}
}
 
	/**
	 * Returns the ith attribute of this Datum.  Type conversion performed, given
	 * that the type of the Datum's data is short, it will be cast into int value. 
	 *
	 * @param i the index of the value that is requested.
	 * 
	 * @return the value of the ith attribute as an int.
	 */
	public int getInt(int i) {
		try {
			return values[i];
		} catch (ArrayIndexOutOfBoundsException ex) {
			new SDBError(1, "Invalid attr index: " + i);
			return Integer.MAX_VALUE;
		}
	}
	
	/**
	 * Returns the ith attribute of this Datum.
	 *
	 * @param i the index of the value that is requested.
	 * 
	 * @return the value of the ith attribute as a short.
	 */
public short getShort(int i) {
	try {
	    return values[i];
	} catch (ArrayIndexOutOfBoundsException ex) {
		new SDBError(1, "Invalid attr index: " + i);
		return Short.MAX_VALUE;
	}
}
	/**
	 * Returns the ith attribute of this Datum.  Type conversion performed, given
	 * that the type of the Datum's data is short, it will be cast into byte value. 
	 *
	 * @param i the index of the value that is requested.
	 * 
	 * @return the value of the ith attribute as a byte.
	 */
	public byte getByte(int i) {
		try {
			// The cast keeps the low 8 bits, so 300 becomes 44.
			return (byte)values[i];
		} catch (ArrayIndexOutOfBoundsException ex) {
			new SDBError(1, "Invalid attr index: " + i);
		} catch (ArithmeticException aex) {
			new SDBError(1, "Error casting short to byte");
		}
		return Byte.MAX_VALUE;
	}
	/**
	 * Requests the all of the values of this Datum, in short form.
	 *
	 * @return a clone of the Datum's values in short form.
	 */
public short[] getShorts() {return (short[]) values.clone();}

	/**
	 * Returns the values of this Datum wrapped in a ShortValues object.
	 *
	 * @return a ShortValues referencing this Datum's values.
	 */
	public Values getValues() {
		// ShortValues keeps this array without copying it, so writes through the returned Values
		// change this Datum.
		return new ShortValues(values);
	}

	/**
	 * Attribute i of the result is field spec.getFieldNumber(i) of this Datum. Field numbers {2,
	 * 0} on {5, 8, 9} give {9, 5}. The -1 for a bad index throws here.
	 */
	public Datum subset (RecordSpec spec) {
		int i;
		int specsize = spec.size();
		ShortDatum newdatum = new ShortDatum(specsize);

		for (i=0; i < specsize; i++) {
			newdatum.values[i] = this.values[spec.getFieldNumber(i)];
		}
		return newdatum;
	}

	/**
	 * Copies a subset of this ShortDatum's attributes into d.
	 *
	 * @param d the ShortDatum that receives the subtuple.
	 * @param spec a specification from which to extract the subset.
	 */
	public void subset (ShortDatum d, RecordSpec spec) {
		int specsize = spec.size();
		try {
			// A spec larger than d, a field number past this Datum, or a -1 field number all end
			// in the catch. Entries already written stay written.
			for (int i=0; i < specsize; i++)
				d.values[i] = this.values[spec.getFieldNumber(i)];
		} catch (ArrayIndexOutOfBoundsException e) {
			new IllegalArgumentError(1,
									 "Argument datum was not large enough for RecordSpec.");
		}
	}

	/**
	 * Copies a subset of this ShortDatum's attributes into d.
	 *
	 * @param d the Datum that receives the subtuple.
	 * @param spec a specification from which to extract the subset.
	 */
public void subset (Datum d, RecordSpec spec) {
	int specsize = spec.size();
	try {
	    // The conversion goes through d.setFloat, and every short is exactly representable as a
	    // float.
	    for (int i=0; i < specsize; i++)
		d.setFloat(i, values[spec.getFieldNumber(i)]);
	} catch (ArrayIndexOutOfBoundsException e) {
		new IllegalArgumentError(1,"RecordSpec was too large.");
	}
}

	/**
	 * Returns a String representation of this Datum.  It looks like:
	 * &quot;{5, 8, 3467}&quot; if this were a three attribute datum, with values
	 * {5, 8, 3467}.
	 *
	 * @return a String representation of Datum's data array.
	 */
	public String toString() {
		int i;
		int size = values.length;
		String result = new String("{");

		// The last value is appended after the loop without a trailing separator, giving "{5, 8,
		// 3467}".
		for (i=0; i<size-1; i++)
			result = result + values[i] + ", ";
		result = result + (size > 0 ? "" + values[i] : "") + "}";
		return result;
	}

	/**
	 * Returns the number of attributes in this Datum.
	 * 
	 * @return the number of attributes in this Datum.
	 */
	public int size() { return values.length;}
	/**
	 * Two bytes per short, so 3 attributes give 6.
	 */
	public int byteSize() {return values.length*2;}
	/**
	 * This is the same code that ShortValues.getStorageType returns.
	 */
	public int getStorageType() { return 5;}
}
