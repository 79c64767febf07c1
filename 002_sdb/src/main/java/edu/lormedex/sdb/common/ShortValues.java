/*
 * Holds 16-bit values in a plain short array and exposes them through the Values interface,
 * converting by Java casts on every read and write. The array constructor, getShorts(),
 * shortValues() and getDataReference() share the array rather than copy it, so writes on either
 * side show on both; ShortDatum.getValues wraps its own array this way. Copies come only from
 * spawn, the strided getShorts, the converting getters and setValues(Values).
 */
package edu.lormedex.sdb.common;

//! Specialized class contains an array of shorts
/*! This is an implementation of a vector-like data storage
 *  object, holding 16-bit short integers.
 */
public class ShortValues extends Values {

	private short[] data;
	
	//! Empty initailizer
	public ShortValues() {
		// Leaves no array, so size() and every accessor throw NullPointerException until
		// setValues(Values) installs one.
		data = null;
	}
	
	//! Standard initializer
	/*! Initializes the vector, referencing the given array (no copy is made) */
	public ShortValues(short[] shortArray) {
		data = shortArray;
	}
	
	//! Array Size initializer
	/*! Initializes the vector to the specified size, initializing all values to 0 */
	public ShortValues(int size) {
		data = new short[size];
		for (int i = 0; i < size; i++)
			data[i] = 0;
	}
	
	//! Set the value of the array at a specific array index
	public final void setData(int index, short shortData){data[index]=shortData;}
	
	public int getStorageType() {
		// Same code that ShortDatum.getStorageType returns.
		return 5;
	}
	
	public int size() {
		return data.length;
	}
	
	public Values reorder(int step) {
		ShortValues ret = new ShortValues(data.length);
		int newIndex = 0;
		// Groups elements by index modulo step: six values with step 2 come out in index order
		// 0,2,4,1,3,5. With step of one or more each index is read exactly once; a step of zero or
		// less skips the loops and leaves all zeros.
		for (int i = 0; i < step; i++) {
			for (int j = i; j < size(); j += step)
				ret.data[newIndex++] = data[j]; 
		}
		return ret;
	}
	
	public double[] getDoubles() {
		double[] ret = new double[size()];
		for (int i = 0; i < size(); i++)
			ret[i] = (double)data[i];
		return ret;
	}

	public float[] getFloats() {
		float[] ret = new float[size()];
		for (int i = 0; i < size(); i++)
			ret[i] = (float)data[i];
		return ret;
	}

	public int[] getInts() {
		int[] ret = new int[size()];
		for (int i = 0; i < size(); i++)
			ret[i] = (int)data[i];
		return ret;
	}

	public short[] getShorts() {
		// Returns the live array, not a copy.
		return data;
	}
	
	public byte[] getBytes() {
		byte[] ret = new byte[size()];
		for (int i = 0; i < size(); i++)
			ret[i] = (byte)data[i];
		return ret;
	}
	
	public double[] getDoubles(double[] filler) {
		// The filler is written only when it exists and matches the length; otherwise the Values
		// superclass decides the result.
		if ((filler != null) && (data.length == filler.length)) {
			for (int i = 0; i < filler.length; i++)
				filler[i] = (double)data[i];
			return filler;
		}
		else
			return super.getDoubles(filler);
	}
	
	public float[] getFloats(float[] filler) {
		if ((filler != null) && (data.length == filler.length)) {
			for (int i = 0; i < filler.length; i++)
				filler[i] = (float)data[i];
			return filler;
		}
		else
			return super.getFloats(filler);
	}

	public int[] getInts(int[] filler) {
		if ((filler != null) && (data.length == filler.length)) {
			for (int i = 0; i < filler.length; i++)
				filler[i] = (int)data[i];
			return filler;
		}
		else
			return super.getInts(filler);
	}

	public short[] getShorts(short[] filler) {
		if ((filler != null) && (data.length == filler.length)) {
			for (int i = 0; i < filler.length; i++)
				filler[i] = (short)data[i];
			return filler;
		}
		else
			return super.getShorts(filler);
	}
	
	public byte[] getBytes(byte[] filler) {
		if ((filler != null) && (data.length == filler.length)) {
			for (int i = 0; i < filler.length; i++)
				filler[i] = (byte)data[i];
			return filler;
		}
		else
			return super.getBytes(filler);
	}
	
	public short getShort(int index) {
		return (short)data[index];
	}
	
	public int getInt(int index) {
		return (int)data[index];
	}
	
	public byte getByte(int index) {
		return (byte)data[index];
	}
	
	public float getFloat(int index) {
		return (float)data[index];
	}
	
	public double getDouble(int index) {
		return (double)data[index];
	}
	
	public short[] shortValues() {
		return data;
	}
	
	public short[] getDataReference() {
		return data;
	}
	
	public short[] getShorts(int start, int stride, int num) {
		int lastRequestedIndex = start + (num-1)*stride;

		// Clamps num to the elements that exist: size 10, start 2, stride 3, num 5 gives last
		// index 14, so num becomes 1+(10-2-1)/3 = 3, reading indices 2, 5 and 8. A start past the
		// end yields an empty array.
		if (start >= size())
			num = 0;
		else if (lastRequestedIndex >= size())
			num = 1+(size()-start-1)/stride;
		
		short[] ret = new short[num];
		int offset = start;
		for(int i=0;i<num;i++){
			ret[i] = data[offset];
			offset += stride;
		}
		
		return ret;
	}
	
	public Values spawn() {
		// Clones the array so the spawned object and this one change independently.
		return new ShortValues((short[])data.clone());
	}
	
	public Values spawn(int start, int stride, int count) {
		return new ShortValues(getShorts(start, stride, count));
	}
	
	public void setDouble(int index, double val) {
		data[index] = (short)val;
	}
	
	public void setFloat(int index, float val) {
		data[index] = (short)val;
	}

	public void setInt(int index, int val) {
		// Narrowing keeps the low 16 bits, so 70000 is stored as 4464.
		data[index] = (short)val;
	}
	
	public void setShort(int index, short val) {
		data[index] = val;
	}

	public void setByte(int index, byte val) {
		data[index] = (short)val;
	}

	public void setValues(Values newVals) {
		// Replaces the array, so its length follows newVals and arrays handed out earlier stop
		// tracking this object.
		if(newVals instanceof ShortValues)
			data = (short[])((ShortValues)newVals).data.clone();
		else {
			short[] newData = newVals.getShorts();
			data = new short[newVals.size()];
			for(int i=0;i<newVals.size();i++)
				data[i] = newData[i];
		}
	}
	
	public void setValues(int start, Values newVals) {
		int copySize = newVals.size();
		
		// Copies only what fits after start, so the array never grows: with size 5, start 3 and
		// four new values, two are written.
		if (copySize > size()-start)
			copySize = size()-start;
		
		short[] newData = newVals.getShorts();
		for(int i=0;i<copySize;i++)
			data[i+start] = newData[i];
	}
}
