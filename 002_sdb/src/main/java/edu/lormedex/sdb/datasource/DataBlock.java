package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.ByteValues;
import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.DoubleValues;
import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.FloatValues;
import edu.lormedex.sdb.common.IntValues;
import edu.lormedex.sdb.common.MixedValues;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.common.SDBError;
import edu.lormedex.sdb.common.ShortValues;
import edu.lormedex.sdb.common.Values;

/**
 * 	A DataBlock is a DataCollection held in memory, whose records can be written as well as
 *	read.  Points are visited in storage order, the order of an ISIterator over the block's bounds
 *	with the block's AxisOrdering; the n-th point so visited is point n of getValues() and of the
 *	per-attribute set methods.
 */
public abstract class DataBlock extends DataCollection {

	//------------------------------------  CONSTRUCTORS  -----------------------------------------

	protected DataBlock() {}

	protected DataBlock(ISBounds isb, RecordDescriptor rd) {
		super(isb, rd);
	}

	protected DataBlock(ISBounds isb, RecordDescriptor rd, AxisOrdering ordering) {
		super(isb, rd, ordering);
	}

	/**
	 * 		a DataBlock with the bounds, descriptor, ordering and data order of b
	 */
	protected DataBlock(DataBlock b) {
		super(b.bounds, b.recordDesc, b.axisOrdering);
		dataOrder = b.dataOrder;
	}

	/////////////////////////////////////  DATUM STORAGE  /////////////////////////////////////////

	/**
	 * 		copy the Datum d into this block at point isid
	 */
	public abstract void setDatum(IndexSpaceID isid, Datum d);

	/**
	 * 		set one attribute of the record at isid
	 */
	public void setFloat(IndexSpaceID isid, int attr, float value) {
		Datum d = datum(isid);
		d.setFloat(attr, value);
		setDatum(isid, d);
	}

	/**
	 * 		blocks without their own reader fill the Datum through the FieldIDMapper path
	 */
	void pdatum(Datum dtm, IndexSpaceID did) {
		datum(dtm, did, new FieldIDMapper(getNumAttributes()));
	}

	/////////////////////////////////////////  VALUES  ////////////////////////////////////////////

	/**
	 *  returns a copy of all values of this block in its data order (records of mixed
	 *  types as their bytes, record after record).
	 */
	public Values getValues() {
		int n = volume();
		Values vals = recordDesc.createValues(n);
		Datum d = createDatum();
		ISIterator iter = new ISIterator(bounds, axisOrdering);
		int p = 0;
		for (iter.init(); iter.valid(); iter.next(), p++) {
			datum(d, iter);
			if (vals instanceof MixedValues)
				// mixed records are held as their bytes, one record after the other
				System.arraycopy(d.getValues().getBytes(), 0,
						((MixedValues)vals).getDataReference(), p * byteSize(), byteSize());
			else
				for (int a = 0; a < numAttributes; a++)
					vals.setDouble(position(p, a, n), d.getDouble(a));
		}
		return vals;
	}

	/**
	 * 		replace all values of this block, given in its data order; false (and no change)
	 * 		when vals does not hold volume() * getNumAttributes() values (volume() * byteSize()
	 * 		bytes for mixed records)
	 */
	public boolean setValues(Values vals) {
		int n = volume();
		if (vals.size() != n * ((vals instanceof MixedValues) ? byteSize() : numAttributes))
			return false;
		Datum d = createDatum();
		byte[] record = new byte[byteSize()];
		ISIterator iter = new ISIterator(bounds, axisOrdering);
		int p = 0;
		for (iter.init(); iter.valid(); iter.next(), p++) {
			if (vals instanceof MixedValues) {
				System.arraycopy(((MixedValues)vals).getDataReference(), p * record.length,
						record, 0, record.length);
				d.setBytes(record);
			} else
				for (int a = 0; a < numAttributes; a++)
					d.setDouble(a, vals.getDouble(position(p, a, n)));
			setDatum(iter, d);
		}
		return true;
	}

	/**
	 * 		element i of newValues goes to attribute attr of point i
	 */
	public void setValues(int attr, Values newValues) {
		putAttribute(attr, newValues);
	}

	public void setDoubles(int attr, double[] newValues) {
		putAttribute(attr, new DoubleValues(newValues));
	}

	public void setFloats(int attr, float[] newValues) {
		putAttribute(attr, new FloatValues(newValues));
	}

	public void setInts(int attr, int[] newValues) {
		putAttribute(attr, new IntValues(newValues));
	}

	public void setShorts(int attr, short[] newValues) {
		putAttribute(attr, new ShortValues(newValues));
	}

	public void setBytes(int attr, byte[] newValues) {
		putAttribute(attr, new ByteValues(newValues));
	}

	private void putAttribute(int attr, Values newValues) {
		if (attr < 0 || attr >= numAttributes || newValues.size() != volume()) {
			new SDBError(1, "DataBlock: attribute " + attr
					+ " can't take " + newValues.size() + " values.");
			return;
		}
		Datum d = createDatum();
		ISIterator iter = new ISIterator(bounds, axisOrdering);
		int p = 0;
		for (iter.init(); iter.valid(); iter.next(), p++) {
			datum(d, iter);
			d.setDouble(attr, newValues.getDouble(p));
			setDatum(iter, d);
		}
	}

	/**
	 * 		position of attribute a of point p among n points in the data order
	 */
	private int position(int p, int a, int n) {
		return (dataOrder == attributeOrder) ? a * n + p : p * numAttributes + a;
	}

	//////////////////////////////////////////  PRINTING  ///////////////////////////////////////

	/**
	 * 		the records as a grid: each datum is followed by a tab, and a row ends where the
	 * 		last axes reach their upper bounds (the layout of DataSource.dumpData)
	 */
	public String toString() {
		int d = dim();
		ISIterator iter = new ISIterator(bounds);
		StringBuffer result = new StringBuffer();
		for (iter.init(); iter.valid(); iter.next()) {
			result.append(datum(iter)).append("\t");
			for (int i = d - 1; i > 0 && iter.getCoord(i) == bounds.getUpperArray()[i]; i--)
				result.append("\n");
		}
		return result.toString();
	}
}
