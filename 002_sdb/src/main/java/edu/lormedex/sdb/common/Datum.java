package edu.lormedex.sdb.common;

import java.nio.ByteBuffer;

/**
 * A Datum holds the values of one record: an ordered sequence of attributes. Each subclass stores
 * its attributes in one primitive type (or, for MixedDatum, in a packed byte array) and converts
 * on every typed get and set.
 *
 * The whole-record accessors here work through the single-attribute ones, so they hold for every
 * subclass; subclasses override them where they can do better.
 */
public abstract class Datum implements Cloneable
{
	/**
	 * Creates a Datum that fits the records described by rd, of the class rd.createDatum picks.
	 */
	public static Datum create(RecordDescriptor rd)
	{
		return rd.createDatum();
	}

	/**
	 * Returns a copy of this Datum that shares no storage with it.
	 */
	public abstract Object clone();

	/**
	 * Returns the number of attributes this Datum holds.
	 */
	public abstract int size();

	/**
	 * Returns the size in bytes of this Datum's values, as laid out by getBytes.
	 */
	public abstract int byteSize();

	/**
	 * Returns the storage type code of the values (see StorageType; 11 for mixed records).
	 */
	public abstract int getStorageType();

	/**
	 * Returns the values of this Datum wrapped in a Values object.
	 */
	public abstract Values getValues();

	/**
	 * Creates a new Datum holding the attributes of this one named by spec, in spec order.
	 */
	public abstract Datum subset(RecordSpec spec);

	/**
	 * Copies the attributes of this Datum named by spec into d, converting as needed.
	 */
	public abstract void subset(Datum d, RecordSpec spec);

	/**
	 * Copies the values of this Datum into d, converting as needed.
	 */
	public abstract void copyTo(Datum d);

	public abstract double getDouble(int i);
	public abstract float getFloat(int i);
	public abstract int getInt(int i);
	public abstract short getShort(int i);
	public abstract byte getByte(int i);

	public abstract void setDouble(int i, double v);
	public abstract void setFloat(int i, float v);
	public abstract void setInt(int i, int v);
	public abstract void setShort(int i, short v);
	public abstract void setByte(int i, byte v);

	/**
	 * Returns the number of attributes; the same as size().
	 */
	public int getNumAttributes()
	{
		return size();
	}

	/////////////////////////////////  WHOLE-RECORD SETTERS  ////////////////////////////////////

	/**
	 * Sets attribute i to values[i] for every attribute the array covers.
	 */
	public void setDoubles(double[] values)
	{
		setDoubles(values, 0, values.length);
	}

	/**
	 * Sets the first numAttributes attributes to values[startIndex], values[startIndex+1], ...
	 */
	public void setDoubles(double[] values, int startIndex, int numAttributes)
	{
		try
		{
			// Writes start at attribute 0. Values written before a failing index stay written.
			for (int i = 0; i < numAttributes; i++)
				setDouble(i, values[startIndex + i]);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			new IllegalArgumentError(1, "Tried to assign to a Datum with too few attributes");
		}
	}

	public void setFloats(float[] values)
	{
		setFloats(values, 0, values.length);
	}

	public void setFloats(float[] values, int startIndex, int numAttributes)
	{
		try
		{
			for (int i = 0; i < numAttributes; i++)
				setFloat(i, values[startIndex + i]);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			new IllegalArgumentError(1, "Tried to assign to a Datum with too few attributes");
		}
	}

	public void setInts(int[] values)
	{
		setInts(values, 0, values.length);
	}

	public void setInts(int[] values, int startIndex, int numAttributes)
	{
		try
		{
			for (int i = 0; i < numAttributes; i++)
				setInt(i, values[startIndex + i]);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			new IllegalArgumentError(1, "Tried to assign to a Datum with too few attributes");
		}
	}

	public void setShorts(short[] values)
	{
		setShorts(values, 0, values.length);
	}

	public void setShorts(short[] values, int startIndex, int numAttributes)
	{
		try
		{
			for (int i = 0; i < numAttributes; i++)
				setShort(i, values[startIndex + i]);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			new IllegalArgumentError(1, "Tried to assign to a Datum with too few attributes");
		}
	}

	/**
	 * Sets this Datum from its raw byte layout, the one getBytes returns: the attributes back to
	 * back, each big-endian in the storage type's width. For a ByteDatum that is one byte per
	 * attribute. Only whole attributes that the array covers are set.
	 */
	public void setBytes(byte[] newVals)
	{
		int width = attributeWidth();
		if (width == 0)
		{
			new SDBError(2, "Datum.setBytes: unsupported storage type " + getStorageType());
			return;
		}
		int count = size();
		if (newVals.length < byteSize())
		{
			count = newVals.length / width;
			new SDBError(1, "Datum.setBytes: too few bytes for this Datum.");
		}
		ByteBuffer buffer = ByteBuffer.wrap(newVals);
		for (int i = 0; i < count; i++)
		{
			switch (getStorageType())
			{
			case 5:
			case 6:
				setShort(i, buffer.getShort(i * 2));
				break;
			case 7:
				setInt(i, buffer.getInt(i * 4));
				break;
			case 8:
				setFloat(i, buffer.getFloat(i * 4));
				break;
			case 9:
				setDouble(i, buffer.getDouble(i * 8));
				break;
			default:
				setByte(i, newVals[i]);
				break;
			}
		}
	}

	/**
	 * Bytes per attribute for the uniform storage types, 0 for others.
	 */
	private int attributeWidth()
	{
		switch (getStorageType())
		{
		case 1: case 2: case 3: case 4:
			return 1;
		case 5: case 6:
			return 2;
		case 7: case 8:
			return 4;
		case 9:
			return 8;
		default:
			return 0;
		}
	}

	/////////////////////////////////  WHOLE-RECORD GETTERS  ////////////////////////////////////

	/**
	 * Returns a new array whose element i is attribute i as a double.
	 */
	public double[] getDoubles()
	{
		return getDoubles(null);
	}

	/**
	 * Fills the given array with the attributes as doubles when its length is size(); for null or
	 * any other length a new array is returned.
	 */
	public double[] getDoubles(double[] fill)
	{
		int n = size();
		if (fill == null || fill.length != n)
			fill = new double[n];
		for (int i = 0; i < n; i++)
			fill[i] = getDouble(i);
		return fill;
	}

	public float[] getFloats()
	{
		return getFloats(null);
	}

	public float[] getFloats(float[] fill)
	{
		int n = size();
		if (fill == null || fill.length != n)
			fill = new float[n];
		for (int i = 0; i < n; i++)
			fill[i] = getFloat(i);
		return fill;
	}

	public int[] getInts()
	{
		return getInts(null);
	}

	public int[] getInts(int[] fill)
	{
		int n = size();
		if (fill == null || fill.length != n)
			fill = new int[n];
		for (int i = 0; i < n; i++)
			fill[i] = getInt(i);
		return fill;
	}

	public short[] getShorts()
	{
		return getShorts(null);
	}

	public short[] getShorts(short[] fill)
	{
		int n = size();
		if (fill == null || fill.length != n)
			fill = new short[n];
		for (int i = 0; i < n; i++)
			fill[i] = getShort(i);
		return fill;
	}

	/**
	 * Returns the raw byte layout of this Datum, byteSize() bytes: the attributes back to back, each
	 * big-endian in the storage type's width (a float datum {1.0} gives 3F 80 00 00). This is the
	 * layout setBytes reads and the one data files describe.
	 */
	public byte[] getBytes()
	{
		return getBytes(null);
	}

	/**
	 * Writes the raw byte layout into fill when its length is byteSize(); for null or any other
	 * length a new array is returned.
	 */
	public byte[] getBytes(byte[] fill)
	{
		int n = byteSize();
		if (fill == null || fill.length != n)
			fill = new byte[n];
		if (attributeWidth() == 0)
		{
			// Mixed records keep their packed bytes in their Values.
			byte[] raw = getValues().getBytes();
			System.arraycopy(raw, 0, fill, 0, n);
			return fill;
		}
		ByteBuffer buffer = ByteBuffer.wrap(fill);
		int count = size();
		for (int i = 0; i < count; i++)
		{
			switch (getStorageType())
			{
			case 5:
			case 6:
				buffer.putShort(i * 2, getShort(i));
				break;
			case 7:
				buffer.putInt(i * 4, getInt(i));
				break;
			case 8:
				buffer.putFloat(i * 4, getFloat(i));
				break;
			case 9:
				buffer.putDouble(i * 8, getDouble(i));
				break;
			default:
				fill[i] = getByte(i);
				break;
			}
		}
		return fill;
	}
}
