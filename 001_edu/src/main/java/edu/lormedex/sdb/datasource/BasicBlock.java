package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.ByteDatum;
import edu.lormedex.sdb.common.ByteValues;
import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.DoubleValues;
import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.FloatValues;
import edu.lormedex.sdb.common.IllegalArgumentError;
import edu.lormedex.sdb.common.IntValues;
import edu.lormedex.sdb.common.InternalFaultError;
import edu.lormedex.sdb.common.MixedValues;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.common.RecordSpec;
import edu.lormedex.sdb.common.SDBError;
import edu.lormedex.sdb.common.ShortDatum;
import edu.lormedex.sdb.common.ShortValues;
import edu.lormedex.sdb.common.Values;

import java.nio.ByteBuffer;

/**
 * Records live in one Values array. Without MixedValues each point holds numAttributes consecutive
 * elements, one per field, so field f of point p is at p * numAttributes + f.
 */
public class BasicBlock extends DataBlock {
	/**
	 * Locates one field of a record in data: position = point * stride + offset, counted in
	 * elements, or in bytes for MixedValues.
	 */
	private class Field {
		public int typeCode;
		public short stride;
		public short offset;

		public Field(int code, short s, short o) {
			typeCode = code;
			stride = s;
			offset = o;
		}
	}

	private Field[] fields;
	private Values data;
	private int storageType;
	Datum nullDatum;
	private float[] floatArray;
	protected int leastSignificantAxis;
	protected int[] steps;

	IntegerIndexSpaceID iterCopy;

	/*
	 * shared array references, set by subblock and used by copyData
	 */
	private int[] dstintData = null;
	private int[] srcintData = null;
	private float[] dstfloatData = null;
	private float[] srcfloatData = null;
	private double[] dstdoubleData = null;
	private double[] srcdoubleData = null;
	private short[] dstshortData = null;
	private short[] srcshortData = null;
	private byte[] dstbyteData = null;
	private byte[] srcbyteData = null;

	/**
	 * Each BasicBlock has an instance of ISBounds as its bounds and a
	 * RecordDescriptor which describes the data on each index space id. A
	 * AxisOrdering which defines access and iteration through logical axises. A
	 * Values object which stores the data
	 */
	BasicBlock(ISBounds isb, RecordDescriptor recordDesc,
			AxisOrdering ordering, Values data) {
		// Set the bounds and information
		super(isb, recordDesc, ordering);
		// Set up the StorageType.
		storageType = recordDesc.getStorageType();
		// Allocate data space as necessary.
		if (data == null) {
			initializeValue(storageType);
		} else {
			// storageType still comes from the descriptor. Every typed cast in this class relies
			// on a supplied Values being of the kind that type selects, sized volume times fields
			// per record.
			this.data = data; // Treat as an owned resource.
		}

		// data must already be set here, because initializeFields picks the field layout from the
		// class of data.
		nullDatum = createDatum();
		// Initialize the Field array directly.
		initializeFields();

		leastSignificantAxis = axisOrdering.getLeastSignificantAxis();

		// iterCopy is the one scratch coordinate reused by every copy loop, and the copy arrays
		// below are shared the same way. Two copies out of one block must not run at the same
		// time.
		iterCopy = new IntegerIndexSpaceID(new int[dimensionality]);
		iniStep(isb);
	}

	/**
	 * Construct a BasicBlock with predefined data values
	 * 
	 * @param isb
	 *            the bounds of the BasicBlock
	 * @param recordDesc
	 *            the <code>RecordDescriptor</code> define data on each DataBlock
	 * @param data
	 *            the predifined data
	 */
	public BasicBlock(ISBounds isb, RecordDescriptor recordDesc, Values data) {
		this(isb, recordDesc, null, data);
	}

	/**
	 * Construct a BasicBlock with newly allocated data values
	 */
	public BasicBlock(ISBounds isb, RecordDescriptor recordDesc) {
		this(isb, recordDesc, null, null);
	}

	/**
	 * Construct a BasicBlock with newly allocated data values and an axis
	 * ordering.
	 */
	public BasicBlock(ISBounds isb, RecordDescriptor recordDesc,
			AxisOrdering ordering) {
		this(isb, recordDesc, ordering, null);
	}

	/**
	 * Calculate the steps used by an ISIterator to iterate through this
	 * BasicBlock.
	 */
	private void iniStep(ISBounds isb) {
		int d = dim();
		IndexSpaceID dimensions = isb.getDimensions();
		steps = new int[d];
		leastSignificantAxis = axisOrdering.getLeastSignificantAxis();
		// The axis at ordering position d - 1 steps by the block's full extent along it, and every
		// other axis steps by 1. For 4 x 3 bounds where that axis is 0, steps is {4, 1}.
		steps[axisOrdering.getAxis(d - 1)] = dimensions
				.getCoord(axisOrdering.getAxis(d - 1));
		for (int i = 0; i < (d - 1); i++) {
			steps[axisOrdering.getAxis(i)] = 1;
		}

	}

	/**
	 * Initialize the data field value according to storage type
	 * 
	 * @param storageType
	 */
	private void initializeValue(int storageType) {
		// With volume 100 and 3 fields, 300 elements are allocated. Code 11 and unknown codes size
		// by bytes per record instead.
		int size = bounds.volume();
		int fieldsPerRecord = recordDesc.size();
		int bytesPerRecord = recordDesc.byteSize();
		switch (storageType) {
		case 2:
		case 3:
		case 4:
			// Codes 2, 3 and 4 share byte storage, and codes 5 and 6 share short storage.
			data = new ByteValues(size * fieldsPerRecord);
			break;

		case 5:
		case 6:
			data = new ShortValues(size * fieldsPerRecord);
			break;
		case 7:
			data = new IntValues(size * fieldsPerRecord);
			break;
		case 8:
			data = new FloatValues(size * fieldsPerRecord);
			break;
		case 9:
			data = new DoubleValues(size * fieldsPerRecord);
			break;
		case 11:
			data = new ByteValues(size * bytesPerRecord);
			break;
		default:
			new SDBError(2, "Unsupported Storage Type: " + storageType);
			data = new ByteValues(size * bytesPerRecord);
			break;
		}
	}

	/**
	 * Initialize the Field array.
	 */
	private void initializeFields() {
		short offset = 0;
		this.fields = new Field[numAttributes];
		if (data == null || recordDesc == null) // sanity check
			new InternalFaultError(0,
					"BasicBlock had null data or RecordDescriptor during initializeFields.");
		if (data instanceof MixedValues) {
			// For MixedValues the array holds bytes. The stride is the record's byte size and each
			// offset is that field's byte offset, and both must fit in a short.
			short stride = (short) recordDesc.byteSize();
			int type;
			for (int i = 0; i < numAttributes; i++) {
				type = recordDesc.getStorageType(i);
				offset = (short) recordDesc.byteOffset(i);
				this.fields[i] = new Field(type, stride, offset);
			}
		} else {
			// 1 elmt per Field
			// stride of a Field is equal to numAttributes
			// A Field's offset is its position in the record (assuming no padding)
			short stride = (short) numAttributes;
			int type;
			for (int i = 0; i < numAttributes; i++) {
				type = recordDesc.getStorageType(i);
				this.fields[i] = new Field(type, stride, offset++);
			}
		}
	}

	/** Return an inclusive array offset for this field, component AND point index */
	protected final int getFieldPos(int oneDIndex, int fieldNumber) {
		// With a MixedValues stride of 12 and a field byte offset of 8, point 5 maps to byte 5 *
		// 12 + 8 = 68.
		return (oneDIndex * fields[fieldNumber].stride)
				+ fields[fieldNumber].offset;
	}

	/**
	 * Copies the contents of the given BasicBlock into this one. Falls back to
	 * setValues if the storage types differ.
	 * 
	 * @param block the BasicBlock to perform copy with
	 */
	void copyArray(BasicBlock block) {
		// Copies whole arrays of the source's length, so this block's array must be at least that
		// long. Storage codes without a case below copy nothing, and only a failed cast falls back
		// to setValues.
		try {
			switch (storageType) {
			case 2:
				byte[] bSrc = ((ByteValues) block.data).getDataReference();
				byte[] bDest = ((ByteValues) data).getDataReference();
				System.arraycopy(bSrc, 0, bDest, 0, bSrc.length);
				break;
			case 5:
				short[] sSrc = ((ShortValues) block.data).getDataReference();
				short[] sDest = ((ShortValues) data).getDataReference();
				System.arraycopy(sSrc, 0, sDest, 0, sSrc.length);
				break;
			case 7:
				int[] iSrc = ((IntValues) block.data).getDataReference();
				int[] iDest = ((IntValues) data).getDataReference();
				System.arraycopy(iSrc, 0, iDest, 0, iSrc.length);
				break;
			case 8:
				System.err.println("BB.copyArray");
				float[] fSrc = ((FloatValues) block.data).getDataReference();
				float[] fDest = ((FloatValues) data).getDataReference();
				System.arraycopy(fSrc, 0, fDest, 0, fSrc.length);
				float[] array = block.getFloats();
				if (array == fSrc && getFloats() == fDest){
					//good
				} else { 
					System.err.println("new copyArray ERROR");
				}
				break;
			case 9:
				double[] dSrc = ((DoubleValues) block.data).getDataReference();
				double[] dDest = ((DoubleValues) data).getDataReference();
				System.arraycopy(dSrc, 0, dDest, 0, dSrc.length);
				break;
			}
		} catch (ClassCastException cce) {
			new SDBError(2, "BasicBlock.copyArray: block data type mismatch. "
					+ cce.getMessage()
					+ "\n ---------> Trying to copy data using float; if it works, it's slow.");
			// setValues returns false and copies nothing when the sizes differ.
			setValues(block.getValues());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * edu.lormedex.sdb.datasource.DataBlock#getValues()
	 */
	@Override
	public Values getValues() {
		return data;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * edu.lormedex.sdb.datasource.DataBlock#getValues(int)
	 */
	@Override
	public Values getValues(int attr) {
		if (attr < 0 || attr >= getNumAttributes()) {
			new SDBError(1, "getValues: invalid attribute index: " + attr);
			return null;
		} else if (getNumAttributes() == 1 && attr == 0) {
			// A single field needs no stride, so the whole array is spawned.
			return data.spawn();
		} else {
			// For MixedValues the offset and stride are byte counts.
			return data.spawn(fields[attr].offset, fields[attr].stride);
		}
	}

	/**
	 * Set the integer data value
	 * 
	 * @param index
	 *            the index of this BasicBlock
	 * @param intData
	 *            the int data to be set
	 * @param fieldID
	 *            the attribute ID of this BasicBlock
	 */
	public final void setField(int index, int intData, int fieldID) {
		// Indexes with index * numAttributes + fieldID, the one-element-per-field layout, rather
		// than through fields. On a storage type mismatch nothing is written.
		if (getStorageType() != 7)
			new InternalFaultError(1, "unmatched storageType.");
		else {
			((IntValues) data).setData(index * numAttributes + fieldID,
					intData);
		}
	}

	/**
	 * Set the double data value
	 * 
	 * @param index
	 *            the index of this BasicBlock
	 * @param doubleData
	 *            the double data to be set
	 * @param fieldID
	 *            the attribute ID of this BasicBlock
	 */
	public final void setField(int index, double doubleData, int fieldID) {
		if (getStorageType() != 9)
			new InternalFaultError(1, "unmatched storageType.");
		else {
			((DoubleValues) data).setData(index * numAttributes + fieldID,
					doubleData);
		}
	}

	/**
	 * Set the short data value
	 * 
	 * @param index
	 *            the index of this BasicBlock
	 * @param shortData
	 *            the short data to be set
	 * @param fieldID
	 *            the attribute ID of this BasicBlock
	 */
	public final void setField(int index, short shortData, int fieldID) {
		if (getStorageType() != 5)
			new InternalFaultError(1, "unmatched storageType.");
		else {
			((ShortValues) data).setData(index * numAttributes + fieldID,
					shortData);
		}
	}

	/**
	 * Set the byte data value
	 * 
	 * @param index
	 *            the index of this BasicBlock
	 * @param byteData
	 *            the byte data to be set
	 * @param fieldID
	 *            the attribute ID of this BasicBlock
	 */
	public final void setField(int index, byte byteData, int fieldID) {
		if (getStorageType() != 2)
			new InternalFaultError(1, "unmatched storageType.");
		else {
			((ByteValues) data).setData(index * numAttributes + fieldID,
					byteData);
		}
	}

	/**
	 * Set the float data value
	 * 
	 * @param index
	 *            the index of this BasicBlock
	 * @param floatData
	 *            the float data to be set
	 * @param fieldID
	 *            the attribute ID of this BasicBlock
	 */
	public final void setField(int index, float floatData, int fieldID) {
		if (getStorageType() != 8)
			new InternalFaultError(1, "unmatched storageType.");
		else
			((FloatValues) data).setData(index * numAttributes + fieldID,
					floatData);
	}

	/**
	 * Set the data value
	 * 
	 * @param fieldIndex
	 *            the position in the data array to be set
	 * @param floatData
	 *            the data to be set
	 */
	public void setField(int fieldIndex, float floatData) {
		// fieldIndex is a raw array position, not a point index. The array reference is fetched on
		// every call because setValues and setFloats can replace data.
		if (getStorageType() != 8) {
			new InternalFaultError(1, "unmatched storageType.");
		} else {
			floatArray = ((FloatValues) data).getDataReference();
			floatArray[fieldIndex] = floatData;
		}
	}

	/**
	 * Get the float data value
	 * 
	 * @param oneDIndex
	 *            the index of this BasicBlock
	 * @param fieldNumber
	 *            the attribute ID of this BasicBlock
	 */
	float getIndexedFloat(int oneDIndex, int fieldNumber) {
		return data.getFloat(getFieldPos(oneDIndex, fieldNumber));
	}

	/**
	 * Get the short data value
	 * 
	 * @param oneDIndex
	 *            the index of this BasicBlock
	 * @param fieldNumber
	 *            the attribute ID of this BasicBlock
	 */
	short getIndexedShort(int oneDIndex, int fieldNumber) {
		return data.getShort(getFieldPos(oneDIndex, fieldNumber));
	}

	/**
	 * Get the integer data value
	 * 
	 * @param oneDIndex
	 *            the index of this BasicBlock
	 * @param fieldNumber
	 *            the attribute ID of this BasicBlock
	 */
	int getIndexedInt(int oneDIndex, int fieldNumber) {
		return data.getInt(getFieldPos(oneDIndex, fieldNumber));
	}

	/**
	 * Get the double data value
	 * 
	 * @param oneDIndex
	 *            the index of this BasicBlock
	 * @param fieldNumber
	 *            the attribute ID of this BasicBlock
	 */
	double getIndexedDouble(int oneDIndex, int fieldNumber) {
		return data.getDouble(getFieldPos(oneDIndex, fieldNumber));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * edu.lormedex.sdb.datasource.DataBlock#getFloat(edu.lormedex.sdb.common.IndexSpaceID
	 * , int)
	 */
	@Override
	public float getFloat(IndexSpaceID did, int fieldNumber) {
		// computeOffset gives the point index, and getFieldPos turns it into the array position.
		return data.getFloat(getFieldPos(computeOffset(did), fieldNumber));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * edu.lormedex.sdb.datasource.DataBlock#getDouble(edu.lormedex.sdb.common.IndexSpaceID
	 * , int)
	 */
	@Override
	public double getDouble(IndexSpaceID did, int fieldNumber) {
		return data.getDouble(getFieldPos(computeOffset(did), fieldNumber));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * edu.lormedex.sdb.datasource.DataBlock#getInt(edu.lormedex.sdb.common.IndexSpaceID,
	 * int)
	 */
	@Override
	public int getInt(IndexSpaceID did, int fieldNumber) {
		return data.getInt(getFieldPos(computeOffset(did), fieldNumber));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * edu.lormedex.sdb.datasource.DataBlock#getShort(edu.lormedex.sdb.common.IndexSpaceID
	 * , int)
	 */
	@Override
	public short getShort(IndexSpaceID did, int fieldNumber) {
		return data.getShort(getFieldPos(computeOffset(did), fieldNumber));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * edu.lormedex.sdb.datasource.DataBlock#getByte(edu.lormedex.sdb.common.IndexSpaceID
	 * , int)
	 */
	@Override
	public byte getByte(IndexSpaceID did, int fieldNumber) {
		return data.getByte(getFieldPos(computeOffset(did), fieldNumber));
	}

	/**
	 * Get the float data in the order of BasicBlock.
	 * 
	 * @param dstArray
	 *            the destination array
	 * @param recordSpec
	 *            the record specification of the source array
	 * @param pointOrder
	 *            whether in the pointOrder of BasicBlock
	 */
	public void getFloats(float[] dstArray, RecordSpec recordSpec,
			boolean pointOrder) {
		int numAttri = recordSpec.size();
		int numberOfDatums = volume();
		int index = 0;
		// pointOrder interleaves the fields of each point; otherwise each field's values are
		// contiguous. With 3 fields and spec {2, 0} over 2 points, point order reads positions 2,
		// 0, 5, 3 and field order reads 2, 5, 0, 3. dstArray must hold volume() times
		// recordSpec.size() entries.
		if (pointOrder) {
			for (int i = 0; i < numberOfDatums; i++) {
				for (int j = 0; j < numAttri; j++) {
					dstArray[index++] = data.getFloat(i * numAttributes
							+ recordSpec.getFieldNumber(j));
				}
			}
		} else {
			for (int j = 0; j < numAttri; j++) {
				for (int i = 0; i < numberOfDatums; i++) {
					dstArray[index++] = data.getFloat(i * numAttributes
							+ recordSpec.getFieldNumber(j));
				}
			}
		}
	}

	/**
	 * Get the int data in the order of BasicBlock.
	 * 
	 * @param dstArray
	 *            the destination array
	 * @param recordSpec
	 *            the record specification of the source array
	 * @param pointOrder
	 *            whether in the pointOrder of BasicBlock
	 */
	public void getInts(int[] dstArray, RecordSpec recordSpec, boolean pointOrder) {
		// Same orders and sizing as getFloats.
		int numAttri = recordSpec.size();
		int numberOfDatums = volume();
		int index = 0;
		if (pointOrder) {
			for (int i = 0; i < numberOfDatums; i++) {
				for (int j = 0; j < numAttri; j++) {
					dstArray[index++] = data.getInt(i * numAttributes
							+ recordSpec.getFieldNumber(j));
				}
			}
		} else {
			for (int j = 0; j < numAttri; j++) {
				for (int i = 0; i < numberOfDatums; i++) {
					dstArray[index++] = data.getInt(i * numAttributes
							+ recordSpec.getFieldNumber(j));
				}
			}
		}
	}

	/**
	 * Get the short data in the order of BasicBlock.
	 * 
	 * @param dstArray
	 *            the destination array
	 * @param recordSpec
	 *            the record specification of the source array
	 * @param pointOrder
	 *            whether in the pointOrder of BasicBlock
	 */
	public void getShorts(short[] dstArray, RecordSpec recordSpec,
			boolean pointOrder) {
		int numAttri = recordSpec.size();
		int numberOfDatums = volume();
		int index = 0;
		if (pointOrder) {
			for (int i = 0; i < numberOfDatums; i++) {
				for (int j = 0; j < numAttri; j++) {
					dstArray[index++] = data.getShort(i * numAttributes
							+ recordSpec.getFieldNumber(j));
				}
			}
		} else {
			for (int j = 0; j < numAttri; j++) {
				for (int i = 0; i < numberOfDatums; i++) {
					dstArray[index++] = data.getShort(i * numAttributes
							+ recordSpec.getFieldNumber(j));
				}
			}
		}
	}

	/**
	 * Get the double data in the order of BasicBlock.
	 * 
	 * @param dstArray
	 *            the destination array
	 * @param recordSpec
	 *            the record specification of the source array
	 * @param pointOrder
	 *            whether in the pointOrder of BasicBlock
	 */
	public void getDoubles(double[] dstArray, RecordSpec recordSpec,
			boolean pointOrder) {
		int numAttri = recordSpec.size();
		int numberOfDatums = volume();
		int index = 0;
		if (pointOrder) {
			for (int i = 0; i < numberOfDatums; i++) {
				for (int j = 0; j < numAttri; j++) {
					dstArray[index++] = data.getDouble(i * numAttributes
							+ recordSpec.getFieldNumber(j));
				}
			}
		} else {
			for (int j = 0; j < numAttri; j++) {
				for (int i = 0; i < numberOfDatums; i++) {
					dstArray[index++] = data.getDouble(i * numAttributes
							+ recordSpec.getFieldNumber(j));
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see edu.lormedex.sdb.datasource.DataBlock#setValues(edu.lormedex.sdb.common.Values)
	 */
	@Override
	public boolean setValues(Values vals) {
		// On a size mismatch nothing changes and false is returned.
		if (vals.size() != volume() * numAttributes) {
			return false;
		}
		// With a matching storage type vals itself becomes this block's data, so later writes
		// through either one are shared. Otherwise its values go into the existing data through
		// setValues.
		if (this.storageType == vals.getStorageType()) {
			this.data = vals;
		} else {
			this.data.setValues(vals);
		}
		return true;
	}

	/**
	 * Set the data array to which all oeprations are performed
	 * 
	 * @param newVals
	 *            the data array to be set
	 */
	public void setFloats(float[] newVals) {
		// The array must match the current element count; on a mismatch the old data stays.
		if ((getStorageType() != 8)
				|| (newVals.length != data.size())) {
			new SDBError(1, "BasicBlock.setFloats: array size mismatch.");
		} else {
			this.data = new FloatValues(newVals);
		}
	}

	/**
	 * Set the data array to which all oeprations are performed
	 * 
	 * @param newValues
	 *            the data array to be set
	 */
	@Override
	public void setDoubles(int attr, double[] newValues) {
		// Whole-array replacement applies only to a one-field block holding the same Values class
		// with the same length. Anything else goes through DataBlock's per-attribute path.
		if ((getNumAttributes() == 1) && (data instanceof DoubleValues)
				&& (newValues.length == data.size())) {
			data = new DoubleValues(newValues);
		} else {
			super.setDoubles(attr, newValues);
		}
	}

	/**
	 * Set the data array to which all oeprations are performed
	 * 
	 * @param newValues
	 *            the data array to be set
	 */
	@Override
	public void setFloats(int attr, float[] newValues) {
		if ((getNumAttributes() == 1) && (data instanceof FloatValues)
				&& (newValues.length == data.size())) {
			data = new FloatValues(newValues);
		} else {
			super.setFloats(attr, newValues);
		}
	}

	/**
	 * Set the data array to which all oeprations are performed
	 * 
	 * @param newValues
	 *            the data array to be set
	 */
	@Override
	public void setInts(int attr, int[] newValues) {
		if ((getNumAttributes() == 1) && (data instanceof IntValues)
				&& (newValues.length == data.size())) {
			data = new IntValues(newValues);
		} else {
			super.setInts(attr, newValues);
		}
	}

	/**
	 * Set the data array to which all oeprations are performed
	 * 
	 * @param newValues
	 *            the data array to be set
	 */
	@Override
	public void setShorts(int attr, short[] newValues) {
		if ((getNumAttributes() == 1) && (data instanceof ShortValues)
				&& (newValues.length == data.size())) {
			data = new ShortValues(newValues);
		} else {
			super.setShorts(attr, newValues);
		}
	}

	/**
	 * Set the data array to which all oeprations are performed
	 * 
	 * @param newValues
	 *            the data array to be set
	 */
	@Override
	public void setBytes(int attr, byte[] newValues) {
		if ((getNumAttributes() == 1) && (data instanceof ByteValues)
				&& (newValues.length == data.size())) {
			data = new ByteValues(newValues);
		} else {
			super.setBytes(attr, newValues);
		}
	}

	/**
	 * Set the value array to which all oeprations are performed
	 * 
	 * @param newValues
	 *            the Value array to be set
	 */
	@Override
	public void setValues(int attr, Values newValues) {
		// Here the match is by storage type, not by Values class.
		if ((getNumAttributes() == 1)
				&& (data.getStorageType() == newValues.getStorageType())
				&& (newValues.size() == data.size())) {
			data = newValues;
		} else {
			super.setValues(attr, newValues);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * edu.lormedex.sdb.datasource.DataBlock#datum(edu.lormedex.sdb.common.IndexSpaceID)
	 */
	@Override
	public Datum datum(IndexSpaceID did) {
		int NtoOneOffset = computeOffset(did);
		Datum returnVal = recordDesc.createDatum();
		// Every field is read through getFloat, whatever the storage type.
		for (int i = 0; i < numAttributes; i++)
			returnVal
					.setFloat(i, data.getFloat(getFieldPos(NtoOneOffset, i)));
		return returnVal;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * edu.lormedex.sdb.datasource.DataBlock#datum(edu.lormedex.sdb.common.Datum,
	 * edu.lormedex.sdb.common.IndexSpaceID)
	 */
	@Override
	public void datum(Datum datum, IndexSpaceID did) {
		int NtoOneOffset = computeOffset(did);
		for (int i = 0; i < numAttributes; i++)
			datum.setFloat(i, data.getFloat(getFieldPos(NtoOneOffset, i)));
	}

	@Override
	public void datum(Datum datum, int[] coords) {
		int NtoOneOffset = computeOffset(coords);
		for (int i = 0; i < numAttributes; i++)
			datum.setFloat(i, data.getFloat(getFieldPos(NtoOneOffset, i)));
	}

	public void datum(ShortDatum datum, int[] coords) {
		int NtoOneOffset = computeOffset(coords);
		for (int i = 0; i < numAttributes; i++)
			datum.setShort(i, data.getShort(getFieldPos(NtoOneOffset, i)));
	}

	public void datum(ByteDatum datum, int[] coords) {
		int NtoOneOffset = computeOffset(coords);
		for (int i = 0; i < numAttributes; i++)
			datum.setByte(i, data.getByte(getFieldPos(NtoOneOffset, i)));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * edu.lormedex.sdb.datasource.DataBlock#datum(edu.lormedex.sdb.common.IndexSpaceID,
	 * edu.lormedex.sdb.common.RecordSpec)
	 */

	@Override
	public Datum datum(IndexSpaceID did, RecordSpec spec) {
		// nullDatum is shared by every call on this block and overwritten each time, before subset
		// takes the requested fields.
		int NtoOneOffset = computeOffset(did);
		for (int i = 0; i < numAttributes; i++)
			nullDatum.setFloat(i, data.getFloat(getFieldPos(NtoOneOffset, i)));
		return nullDatum.subset(spec);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see edu.lormedex.sdb.datasource.DataBlock#datum(edu.lormedex.sdb.common.Datum,
	 * edu.lormedex.sdb.common.IndexSpaceID, edu.lormedex.sdb.common.FieldIDMapper)
	 */

	@Override
	public void datum(Datum dtm, IndexSpaceID did, FieldIDMapper mp) {
		int NtoOneOffset = computeOffset(did);
		int[] cpnID = mp.getComponentFields();
		int[] cpsID = mp.getCompositeFields();
		// Component field cpnID[i] of this block lands in composite field cpsID[i]. cpsID must be
		// at least as long as cpnID.
		for (int i = 0; i < cpnID.length; i++) {
			dtm.setFloat(cpsID[i], getIndexedFloat(NtoOneOffset, cpnID[i]));
		}
	}

	/** Filling an existing Datum with values from a DataBlock */
	@Override
	public void datum(Datum dtm, IndexSpaceID did, RecordSpec recSpec) {
		int NtoOneOffset = computeOffset(did);
		int[] attributeID = recSpec.getFieldNumbers();
		int len = recSpec.size();
		// dtm position i receives field attributeID[i], so dtm's fields follow recSpec's order.
		for (int i = 0; i < len; i++) {
			dtm.setFloat(i, getIndexedFloat(NtoOneOffset, attributeID[i]));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * edu.lormedex.sdb.datasource.DataBlock#subblock(edu.lormedex.sdb.datasource.DataBlock
	 * , edu.lormedex.sdb.common.ISBounds, edu.lormedex.sdb.common.ISBounds)
	 */
	@Override
	public void subblock(DataBlock dstBlock, ISBounds dstBounds,
			ISBounds srcBounds) {
		// Ensure the validity of the bounds requested.
		if (dstBounds.volume() != srcBounds.volume())
			new IllegalArgumentError(0,
					"**** srcBounds does not match the dstBounds\n"
							+ "srcBounds: " + srcBounds + "\n"
							+ "dstBounds: " + dstBounds);
		if (!dstBlock.getBounds().contains(dstBounds)) {
			new IllegalArgumentError(0,
					"**** dstBounds is out of the bounds of dstBlock\n"
							+ "dstBlock Bounds: " + dstBlock.getBounds() + "\n"
							+ "datBounds:" + dstBounds);
		}
		// check if srcBounds is on this BasicBlock
		if (!this.getBounds().contains(srcBounds)) {
			new IllegalArgumentError(
					0,
					"**** srcBounds is out of the bounds of calling basicBlock\n"
							+ "srcBounds: " + srcBounds + "\n"
							+ "Bounds of this BasicBlock:" + this.getBounds());
		}
		// The cast selects the protected three-argument overload.
		if (dstBlock instanceof BasicBlock) {
			subblock((BasicBlock) dstBlock, dstBounds, srcBounds);
		} else {
			// Only BasicBlock destinations are supported.
			new InternalFaultError(
					1,
					"Subblock from BasicBlock to CompositeBlock is not implemented .");
		}
	}

	public void psubblock(DataBlock dstBlock, ISBounds dstBounds,
			ISBounds srcBounds) {
		// Casts without checking and skips the bounds checks done in subblock(DataBlock, ISBounds,
		// ISBounds).
		subblock((BasicBlock) dstBlock, dstBounds, srcBounds);
	}

	/**
	 * Helper method for copying a subblock of this blocks values into an
	 * identically shaped contiguous location defined by dstBounds
	 * 
	 * @param dstBlock
	 *            the DataBlock to put the data into
	 * @param inDestBounds
	 *            the location to put it
	 * @param srcBounds
	 *            this will ALWAYS be the same size and shape as dstBounds, BUT
	 *            need not be relative to the origin.
	 */
	protected void subblock(BasicBlock dstBlock, ISBounds inDestBounds,
			ISBounds srcBounds) {

		ISIterator iter;

		// all error checks completed in calling method

		// Make the dstBounds relative to dstBlock
		int[] srcLower = dstBlock.getBounds().getLowerArray();
		// The lower corner is copied so it survives moveToOrigin and can be restored at the end.
		int[] dstLower = new int[srcLower.length];
		System.arraycopy(srcLower, 0, dstLower, 0, srcLower.length);
		int numDestFields = dstBlock.getNumAttributes();

		// Compute normalized destination destBounds
		ISBounds dstBounds = inDestBounds.copy();
		// Made relative to dstBlock's original corner, so it lines up with dstBlock once that
		// block is moved to the origin.
		dstBounds.makeRelativeTo(dstLower);

		// make the destBlock origin-based
		// since all reference hereafter will be destBounds-based
		dstBlock.getBounds().moveToOrigin();

		// fill the dstBounds in this block, via the src block data

		// Rods are contiguous in dstBlock only when its least significant axis is the same;
		// otherwise the copy goes point by point.
		boolean rods = dstBlock.leastSignificantAxis == leastSignificantAxis;
		iter = rods ? new ISIterator(srcBounds, axisOrdering, steps) : new ISIterator(srcBounds, axisOrdering);

		// we take rodSize size "chunks" as we iterate through the array
		// (number of elements, not bytes), along the source's least
		// significant axis
		int rodSize = rods ? srcBounds.getDimensions().getCoord(leastSignificantAxis) : 1;
		// A source extent of 8 along that axis with 3 fields gives 24 elements per arraycopy.
		// Whole-rod copies assume dstBlock has the same fields.
		int rodDataSize = rodSize * numAttributes;

		// Translate the origin of the iteration bounds to the destination
		ISIDMapper boundsMapper = new ISIDMapper(srcBounds, dstBounds);

		switch (storageType) {
		case 2:
			copyBytes(dstBlock, iter, boundsMapper, rodDataSize, numDestFields);
			break;
		case 5:
			copyShorts(dstBlock, iter, boundsMapper, rodDataSize, numDestFields);
			break;
		case 7:
			copyInts(dstBlock, iter, boundsMapper, rodDataSize, numDestFields);
			break;
		case 8:
			copyFloats(dstBlock, iter, boundsMapper, rodDataSize, numDestFields);
			break;
		case 9:
			copyDoubles(dstBlock, iter, boundsMapper, rodDataSize, numDestFields);
			break;
		default:
			new IllegalArgumentError(0,
					"Unsupported storage type code in BasicBlock :"
							+ storageType);
			break;
		}

		// dstBlock's bounds stay at the origin until here, so that block must not be used
		// elsewhere during the copy.
		dstBlock.getBounds().moveTo(dstLower); // puts us back at the original
												// position.
	}

	/**
	 * Copy the double rods of this block selected by iter into dstBlock.
	 */
	private final void copyDoubles(DataBlock dstBlock, ISIterator iter,
			ISIDMapper boundsMapper, int rodDataSize, int numDestFields) {
		// Both blocks must hold DoubleValues; any other class throws ClassCastException.
		double[] dstData = ((DoubleValues) dstBlock.getValues())
				.getDataReference();
		double[] srcData = ((DoubleValues) data).getDataReference();
		// A one-element rod is assigned directly rather than through arraycopy.
		if (rodDataSize == 1) {
			iter.init();
			while (iter.valid()) {
				int srcOffset = computeOffset(iter) * numAttributes;
				iterCopy.assign(iter);
				// toComposite gets the reusable iterCopy, never the live iterator, so nothing it
				// does to its argument can disturb the iteration.
				int dstOffset = dstBlock.computeOffset(boundsMapper
						.toComposite(iterCopy))
						* numDestFields;
				dstData[dstOffset] = srcData[srcOffset];
				iter.next();
			}
		} else {
			iter.init();
			while (iter.valid()) {
				int srcOffset = computeOffset(iter) * numAttributes;
				iterCopy.assign(iter);
				int dstOffset = dstBlock.computeOffset(boundsMapper
						.toComposite(iterCopy))
						* numDestFields;
				System.arraycopy(srcData, srcOffset, dstData, dstOffset,
						rodDataSize);
				iter.next();
			}
		}
	}

	/**
	 * Copy the float rods of this block selected by iter into dstBlock.
	 */
	private final void copyFloats(DataBlock dstBlock, ISIterator iter,
			ISIDMapper boundsMapper, int rodDataSize, int numDestFields) {
		float[] dstData = ((FloatValues) dstBlock.getValues())
				.getDataReference();
		float[] srcData = ((FloatValues) data).getDataReference();
		if (rodDataSize == 1) {
			iter.init();
			while (iter.valid()) {
				int srcOffset = computeOffset(iter) * numAttributes;
				iterCopy.assign(iter);
				int dstOffset = dstBlock.computeOffset(boundsMapper
						.toComposite(iterCopy))
						* numDestFields;
				dstData[dstOffset] = srcData[srcOffset];
				iter.next();
			}
		} else {
			iter.init();
			while (iter.valid()) {
				int srcOffset = computeOffset(iter) * numAttributes;
				iterCopy.assign(iter);
				int dstOffset = dstBlock.computeOffset(boundsMapper
						.toComposite(iterCopy))
						* numDestFields;
				System.arraycopy(srcData, srcOffset, dstData, dstOffset,
						rodDataSize);
				iter.next();
			}
		}
	}

	/**
	 * Copy the int rods of this block selected by iter into dstBlock.
	 */
	private final void copyInts(DataBlock dstBlock, ISIterator iter,
			ISIDMapper boundsMapper, int rodDataSize, int numDestFields) {
		int[] dstData = ((IntValues) dstBlock.getValues()).getDataReference();
		int[] srcData = ((IntValues) data).getDataReference();
		if (rodDataSize == 1) {
			iter.init();
			while (iter.valid()) {
				int srcOffset = computeOffset(iter) * numAttributes;
				iterCopy.assign(iter);
				int dstOffset = dstBlock.computeOffset(boundsMapper
						.toComposite(iterCopy))
						* numDestFields;
				dstData[dstOffset] = srcData[srcOffset];
				iter.next();
			}
		} else {
			iter.init();
			while (iter.valid()) {
				int srcOffset = computeOffset(iter) * numAttributes;
				iterCopy.assign(iter);
				int dstOffset = dstBlock.computeOffset(boundsMapper
						.toComposite(iterCopy))
						* numDestFields;
				System.arraycopy(srcData, srcOffset, dstData, dstOffset,
						rodDataSize);
				iter.next();
			}
		}
	}

	/**
	 * Copy the short rods of this block selected by iter into dstBlock.
	 */
	private final void copyShorts(DataBlock dstBlock, ISIterator iter,
			ISIDMapper boundsMapper, int rodDataSize, int numDestFields) {
		short[] dstData = ((ShortValues) dstBlock.getValues())
				.getDataReference();
		short[] srcData = ((ShortValues) data).getDataReference();
		if (rodDataSize == 1) {
			iter.init();
			while (iter.valid()) {
				int srcOffset = computeOffset(iter) * numAttributes;
				iterCopy.assign(iter);
				int dstOffset = dstBlock.computeOffset(boundsMapper
						.toComposite(iterCopy))
						* numDestFields;
				dstData[dstOffset] = srcData[srcOffset];
				iter.next();
			}
		} else {
			iter.init();
			while (iter.valid()) {
				int srcOffset = computeOffset(iter) * numAttributes;
				iterCopy.assign(iter);
				int dstOffset = dstBlock.computeOffset(boundsMapper
						.toComposite(iterCopy))
						* numDestFields;
				System.arraycopy(srcData, srcOffset, dstData, dstOffset,
						rodDataSize);
				iter.next();
			}
		}
	}

	/**
	 * Copy the byte rods of this block selected by iter into dstBlock.
	 */
	private final void copyBytes(DataBlock dstBlock, ISIterator iter,
			ISIDMapper boundsMapper, int rodDataSize, int numDestFields) {
		byte[] dstData = ((ByteValues) dstBlock.getValues()).getDataReference();
		byte[] srcData = ((ByteValues) data).getDataReference();
		if (rodDataSize == 1) {
			iter.init();
			while (iter.valid()) {
				int srcOffset = computeOffset(iter) * numAttributes;
				iterCopy.assign(iter);
				int dstOffset = dstBlock.computeOffset(boundsMapper
						.toComposite(iterCopy))
						* numDestFields;
				dstData[dstOffset] = srcData[srcOffset];
				iter.next();
			}
		} else {
			iter.init();
			while (iter.valid()) {
				int srcOffset = computeOffset(iter) * numAttributes;
				iterCopy.assign(iter);
				int dstOffset = dstBlock.computeOffset(boundsMapper
						.toComposite(iterCopy))
						* numDestFields;
				System.arraycopy(srcData, srcOffset, dstData, dstOffset,
						rodDataSize);
				iter.next();
			}
		}
	}

	/**
	 * Copy a subblock of this block into dstBlock, selecting fields by a
	 * RecordSpec or a FieldIDMapper; with neither, whole rods are copied.
	 * If both are given, the RecordSpec is used.
	 */
	protected void subblock(BasicBlock dstBlock, ISBounds inDestBounds,
			ISBounds srcBounds, RecordSpec rs, FieldIDMapper fim) {

		// all error checks completed in calling method

		// Make the dstBounds relative to dstBlock
		int[] srcLower = dstBlock.getBounds().getLowerArray();
		int[] dstLower = new int[srcLower.length];
		System.arraycopy(srcLower, 0, dstLower, 0, srcLower.length);

		// Compute normalized destination destBounds
		ISBounds dstBounds = inDestBounds.copy();
		dstBounds.makeRelativeTo(dstLower);

		// make the destBlock origin-based
		// since all reference hereafter will be destBounds-based
		dstBlock.getBounds().moveToOrigin();

		// fill the dstBounds in this block, via the src block data
		int rodSize = 0;
		int rodDataSize = 0;
		ISIterator iter = null;
		int numDestFields = dstBlock.getNumAttributes();

		// field mappings used for every record copied in the loop
		int[] rsFieldMapping = null;
		int[] fimComponentFields = null;
		int[] fimCompositeFields = null;

		if ((rs != null) && (fim != null))
			new SDBError(2,
					"Internal error: BasicBlock.subblock  got RecordSpec AND FieldIDMapper, using RS.");

		// Field-selecting copies visit every point one at a time, without the rod steps.
		if (rs != null) {
			iter = new ISIterator(srcBounds, axisOrdering);
			rsFieldMapping = rs.getFieldNumbers();
		} else if (fim != null) {
			iter = new ISIterator(srcBounds, axisOrdering);
			fimComponentFields = fim.getComponentFields();
			fimCompositeFields = fim.getCompositeFields();
		} else {
			iter = new ISIterator(srcBounds, axisOrdering, steps);
			// we take rodSize size "chunks" as we iterate through the array
			// (number of elements, not bytes)
			// So scan along srcBlock's LSA
			rodSize = srcBounds.getDimensions().getCoord(leastSignificantAxis);
			rodDataSize = rodSize * numAttributes;
		}

		// gather the array references used by copyData
		if (storageType == 9) {
			dstdoubleData = ((DoubleValues) dstBlock.getValues())
					.getDataReference();
			srcdoubleData = ((DoubleValues) data).getDataReference();
		} else if (storageType == 8) {
			dstfloatData = ((FloatValues) dstBlock.getValues())
					.getDataReference();
			srcfloatData = ((FloatValues) data).getDataReference();
		} else if ((storageType == 7)) {
			dstintData = ((IntValues) dstBlock.getValues()).getDataReference();
			srcintData = ((IntValues) data).getDataReference();
		} else if ((storageType == 5)) {
			dstshortData = ((ShortValues) dstBlock.getValues())
					.getDataReference();
			srcshortData = ((ShortValues) data).getDataReference();
		} else if ((storageType == 2)) {
			dstbyteData = ((ByteValues) dstBlock.getValues()).getDataReference();
			srcbyteData = ((ByteValues) data).getDataReference();	
		} else {
			new IllegalArgumentError(0,
					"Unsupported storage type code in BasicBlock :"
							+ storageType);
		}

		// Translate the origin of the iteration bounds to the destination
		ISIDMapper boundsMapper = new ISIDMapper(srcBounds, dstBounds);

		// copyData reads whichever src and dst array pair matches storageType, so the pair must be
		// gathered before this loop. The fields stay set after the call.
		iter.init();

		while (iter.valid()) {
			int srcOffset = this.computeOffset(iter) * numAttributes;
			iterCopy.assign(iter);

			int dstOffset = dstBlock.computeOffset(boundsMapper
					.toComposite(iterCopy))
					* numDestFields;

			if (rs != null) {
				copyData(srcOffset, dstOffset, rsFieldMapping);
			} else if (fim != null) {
				copyData(srcOffset, dstOffset, fimComponentFields,
						fimCompositeFields);

			} else {
				copyData(srcOffset, dstOffset, rodDataSize);
			}
			iter.next();

		}

		dstBlock.getBounds().moveTo(dstLower); // puts us back at the original
												// position.
	}

	/**
	 * Copy from this block to the destination block, at their respective
	 * offsets.
	 * 
	 * @param srcOffset
	 *          the source offset.
	 * @param dstOffset
	 *          the destination offset.
	 * @param componentFields
	 *          the source field numbers.
	 * @param compositeFields
	 *          the destination field numbers.
	 */
	protected void copyData(int srcOffset, int dstOffset,
			int[] componentFields, int[] compositeFields) {
		int soff, doff;
		for (int i = 0; i < componentFields.length; i++) {
			// Offsets assume one element per field: source field componentFields[i] goes to
			// destination field compositeFields[i].
			doff = dstOffset + compositeFields[i];
			soff = srcOffset + componentFields[i];
			switch( storageType) {
			case 2:
				dstbyteData[doff] = srcbyteData[soff];
				break;
			case 5:
				dstshortData[doff] = srcshortData[soff];
				break;
			case 7:
				dstintData[doff] = srcintData[soff];
				break;
			case 8:
				dstfloatData[doff] = srcfloatData[soff];
				break;
			case 9:
				dstdoubleData[doff] = srcdoubleData[soff];
				break;
			default:
				new IllegalArgumentError(0, "Unsupported storage type code in BasicBlock :" + storageType);
				break;
			}
		}
	}

	/**
	 * Copy from this block to the destination block, at their respective
	 * offsets.
	 * 
	 * @param srcOffset
	 *          the source offset.
	 * @param dstOffset
	 *          the destination offset.
	 * @param rsMapping
	 *          the source field numbers, copied to consecutive destination
	 *          fields.
	 */
	protected void copyData(int srcOffset, int dstOffset, int[] rsMapping) {
		// With rsMapping {2, 0}, srcOffset 9 and dstOffset 4, source 11 goes to destination 4 and
		// source 9 to destination 5.
		int doff = dstOffset, i = 0;
		while (i < rsMapping.length) {
			switch (storageType) {
			case 2:
				dstbyteData[doff] = srcbyteData[srcOffset + rsMapping[i]];
				break;
			case 5:
				dstshortData[doff] = srcshortData[srcOffset + rsMapping[i]];
				break;
			case 7:
				dstintData[doff] = srcintData[srcOffset + rsMapping[i]];
				break;
			case 8:
				dstfloatData[doff] = srcfloatData[srcOffset + rsMapping[i]];
				break;
			case 9:
				dstdoubleData[doff] = srcdoubleData[srcOffset + rsMapping[i]];
				break;
			default:
				new IllegalArgumentError(0,
						"Unsupported storage type code in BasicBlock :"
								+ storageType);
				break;
			}
			i++;
			doff++;
		}
	}

	/**
	 * Copy from this block to the destination block, at their respective
	 * offsets.
	 * 
	 * @param srcOffset
	 *          the source offset.
	 * @param dstOffset
	 *          the destination offset.
	 * @param rodDataSize
	 *          the length of data to copy.
	 */
	protected void copyData(int srcOffset, int dstOffset, int rodDataSize) {
		switch (storageType) {
		case 2:
			System.arraycopy(srcbyteData, srcOffset, dstbyteData, dstOffset,
					rodDataSize);
			break;
		case 5:
			System.arraycopy(srcshortData, srcOffset, dstshortData, dstOffset,
					rodDataSize);
			break;
		case 7:
			System.arraycopy(srcintData, srcOffset, dstintData, dstOffset,
					rodDataSize);
			break;
		case 8:
			System.arraycopy(srcfloatData, srcOffset, dstfloatData, dstOffset,
					rodDataSize);
			break;
		case 9:
			System.arraycopy(srcdoubleData, srcOffset, dstdoubleData, dstOffset,
					rodDataSize);
			break;
		default:
			new IllegalArgumentError(0,
					"Unsupported storage type code in BasicBlock :"
							+ storageType);
			break;
		}
	}

	@Override
	public void subblock(DataBlock dstBlock, ISBounds dstBounds,
			ISBounds srcBounds, FieldIDMapper mp) {
		if (dstBlock instanceof BasicBlock) {
			subblock((BasicBlock) dstBlock, dstBounds, srcBounds, mp);
		} else {
			// Only BasicBlock destinations are supported.
			new InternalFaultError(
					1,
					"Subblock from BasicBlock to CompositeBlock is not implemented .");
		}
	}

	private void subblock(BasicBlock dstBlock, ISBounds dstBounds,
			ISBounds srcBounds, FieldIDMapper mp) {
		// A null RecordSpec makes the five-argument subblock take the mapper branch.
		subblock(dstBlock, dstBounds, srcBounds, null, mp);
	}

	@Override
	public void subblock(DataBlock dstBlock, ISBounds dstBounds,
			ISBounds srcBounds, RecordSpec spec) {
		if (dstBlock instanceof BasicBlock) {
			subblock((BasicBlock) dstBlock, dstBounds, srcBounds, spec);
		} else {
			// Only BasicBlock destinations are supported.
			new InternalFaultError(
					1,
					"Subblock from BasicBlock to CompositeBlock is not implemented .");
		}
	}

	/**
	 * Delegate method from subblock(DataBlock,ISBounds,ISBounds,RecordSpec)
	 */
	private void subblock(BasicBlock dstBlock, ISBounds dstBounds,
			ISBounds srcBounds, RecordSpec spec) {
		subblock(dstBlock, dstBounds, srcBounds, spec, null);
	}

	@Override
	public void setDatum(IndexSpaceID isid, Datum d) {
		int dataType = getStorageType();
		// offset is a point index, and each typed setField multiplies it by numAttributes.
		int offset = computeOffset(isid);
		for (int i = 0; i < numAttributes; i++) {
			switch (dataType) {
			case 2:
				setField(offset, d.getByte(i), i);
				break;
			case 5:
				setField(offset, d.getShort(i), i);
				break;
			case 7:
				setField(offset, d.getInt(i), i);
				break;
			case 8:
				setField(offset, d.getFloat(i), i);
				break;
			case 9:
				setField(offset, d.getDouble(i), i);
				break;
			default:
				new IllegalArgumentError(0,
						"Unsupported storage type code in BasicBlock :"
								+ dataType);
				break;
			}
		}
	}

	/**
	 * Use a 1-dimensional array offset and a field number to extract data from
	 * a byte buffer and set it to this field.
	 * 
	 * @param sourcetype type of the data.
	 * @param datumArrayOffset the one-dimensional array offset that
	 *      <code>datum</code> correspond to.
	 * @param byteBuffer byte buffer where data are stored.
	 * @param bufferOffset the offset in byte array to read data from.
	 * @param attriID the ID of the field to be set.
	 */
	private void setField(int sourcetype, int datumArrayOffset,
			ByteBuffer byteBuffer, int bufferOffset, int attriID) {
		// Nothing is converted here. The buffer's type must equal this block's storage type, or
		// nothing is written.
		if (sourcetype == getStorageType()) {
			switch (sourcetype) {
			case 2:
			case 3:
			case 4:
				// Codes 2, 3 and 4 are all read as one byte. The reads are absolute, so the
				// buffer's position does not move, and multi-byte values follow the buffer's byte
				// order.
				setField(datumArrayOffset, byteBuffer.get(bufferOffset),
						attriID);
				break;
			case 5:
				setField(datumArrayOffset, byteBuffer.getShort(bufferOffset),
						attriID);
				break;
			case 7:
				setField(datumArrayOffset, byteBuffer.getInt(bufferOffset),
						attriID);
				break;
			case 8:
				setField(datumArrayOffset, byteBuffer.getFloat(bufferOffset),
						attriID);
				break;
			case 9:
				setField(datumArrayOffset, byteBuffer.getDouble(bufferOffset),
						attriID);
				break;
			case 11:
				new InternalFaultError(1, "Records are not yet implemented.");
				break;
			default:
				new InternalFaultError(1, "Unknown StorageType");
				break;
			}
		} else
			new InternalFaultError(1, "unmatched data storage type.");
	}

	/**
	 * Specify each Datum's composite fields to be extracted from the source data
	 * block.
	 * 
	 * @param byteBuffer
	 *          the block to be directly extracted from.
	 * @param rodSize
	 *          the number of consecutive datums.
	 * @param startDatumArrayOffset
	 *          the physical data array offset(not logical Point offset!) at
	 *          which
	 *          the ROD's first consecutive datum starts.
	 * @param datumArrayStep
	 *          the size of consecutive datums of this rod.
	 * @param mp
	 *          the mapping from BasicBlock field id to the RecordSpec field.
	 * @param sourceRecordDesc
	 *          the RecordDescriptor of the source block.
	 */
	protected void setRod(ByteBuffer byteBuffer, int rodSize,
			int startDatumArrayOffset, int datumArrayStep, FieldIDMapper mp,
			RecordDescriptor sourceRecordDesc) {
		// fill the rod

		int fieldPos = 0, datumPos = 0;
		// Each datumArrayOffset is handed to setField as its point index, and setField multiplies
		// it by numAttributes.
		int datumArrayOffset = startDatumArrayOffset;
		int numFields = mp.size();

		int[] srcFields = mp.getComponentFields();
		int[] dstFields = mp.getCompositeFields();

		// Start from the first
		int datumByteSize = sourceRecordDesc.byteSize();

		// The buffer holds whole source records back to back from byte 0. With a 12-byte record
		// and the field at byte 4, datum i is read at 12 * i + 4.
		for (int i = 0; i < rodSize; i++) {

			for (int j = 0; j < numFields; j++) {
				fieldPos = sourceRecordDesc.byteOffset(srcFields[j]);
				int sourcetype = sourceRecordDesc.getStorageType(srcFields[j]);
				setField(sourcetype, datumArrayOffset, byteBuffer, datumPos
						+ fieldPos, dstFields[j]);
			}
			datumPos += datumByteSize;
			datumArrayOffset += datumArrayStep;
		}

	}

	/**
	 * Specify one attribute of each datum in a rod to be extracted from the
	 * source data block.
	 * 
	 * @param byteBuffer
	 *          the block to be directly extracted from.
	 * @param rodSize
	 *          the number of consecutive datums.
	 * @param startDatumArrayOffset
	 *          the physical data array offset(not logical Point offset!) at
	 *          which
	 *          the ROD's first consecutive datum starts.
	 * @param datumArrayStep
	 *          the size of consecutive datums of this rod.
	 * @param dstAttributeID
	 *          the dstAttributeID of this block's field.
	 * @param attributeByteSize
	 *          the size of the field.
	 * @param sourcetype
	 *          the un-aliased source data dataType
	 */
	protected void setAttributeOrderRod(ByteBuffer byteBuffer, int rodSize,
			int startDatumArrayOffset, int datumArrayStep, int dstAttributeID,
			int attributeByteSize, int sourcetype) {

		int bufferAttributePos = 0;
		int datumArrayOffset = startDatumArrayOffset;
		// The buffer holds only this attribute, packed. With 4-byte values, datum i is read at
		// byte 4 * i.
		for (int i = 0; i < rodSize; i++) {
			setField(sourcetype, datumArrayOffset, byteBuffer,
					bufferAttributePos, dstAttributeID);
			bufferAttributePos += attributeByteSize;
			datumArrayOffset += datumArrayStep;
		}

	}

	/**
	 * Specify each datum's composite fields to be extracted from the source data
	 * block.
	 * 
	 * @param bb
	 *          the block to be directly extracted from.
	 * @param rodSize
	 *          the number of consecutive datums.
	 * @param startDatumArrayOffset
	 *          the physical data array offset(not logical Point offset!) at
	 *          which
	 *          the ROD's first consecutive datum starts.
	 * @param datumArrayStep
	 *          the size of consecutive datums of this rod.
	 * @param recSpec
	 *          the RecordSpec containing the record fields.
	 * @param sourceRecordDesc
	 *          the record descriptor of the source data.
	 */
	protected void setRod(ByteBuffer bb, int rodSize,
			int startDatumArrayOffset, int datumArrayStep, RecordSpec recSpec,
			RecordDescriptor sourceRecordDesc) {
		// fill the rod
		int fieldPos = 0, datumPos = 0;
		int datumArrayOffset = startDatumArrayOffset;
		int numFields = recSpec.size();
		int[] fieldNumbers = recSpec.getFieldNumbers();
		int datumByteSize = sourceRecordDesc.byteSize();
		for (int i = 0; i < rodSize; i++) {
			for (int j = 0; j < numFields; j++) {
				fieldPos = sourceRecordDesc.byteOffset(fieldNumbers[j]);
				int sourcetype = sourceRecordDesc.getStorageType(fieldNumbers[j]);
				// The destination field is j, the field's position within recSpec, not
				// fieldNumbers[j].
				setField(sourcetype, datumArrayOffset, bb, datumPos + fieldPos,
						j);
			}
			datumPos += datumByteSize;
			datumArrayOffset += datumArrayStep;
		}
	}

}
