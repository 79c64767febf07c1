package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.BytesOnlyRecordDescriptor;
import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.DimensionalityError;
import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.IllegalArgumentError;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.common.RecordSpec;
import edu.lormedex.sdb.common.SDBError;
import edu.lormedex.sdb.common.SDBException;
import edu.lormedex.sdb.common.Values;

/**
 * 	This is the abstract base class of all spatio-temporal data collections;
 *	it is the parent class of <code>DataBlock</code> and parent class of <code>Datasource</code> subclasses
 *
 * @see edu.lormedex.sdb.datasource.DataBlock
 * @see edu.lormedex.sdb.datasource.Datasource
 * @see edu.lormedex.sdb.common.Datum
 * @see edu.lormedex.sdb.common.RecordDescriptor
 * @see edu.lormedex.sdb.common.RecordSpec
 * @see edu.lormedex.sdb.datasource.AxisOrdering
 *
 */

public abstract class DataCollection implements Indexable {

	//----------------------------------------  FIELDS  -------------------------------------------

	// bounds of the data collection's coordinate space:
	protected ISBounds bounds;
	
	// the record descriptor fully describes non-coordinate attributes:
	protected RecordDescriptor recordDesc;
	
	// coordinate dimension of the data collection:
	protected int dimensionality;
	
	// the number of non-coordinate attributes in this data collection:
	protected int numAttributes;
	
	// preferred order in which attributes are stored (see constants below):
	protected int dataOrder = 0;
	
	// ordering of the stored data with respect to the bounds:
	protected AxisOrdering axisOrdering = null;
	
	// per-axis weights used to compute storage offsets:
	protected long[] axisWeights = null;
	
	
	//------------------------------------  CONSTRUCTORS  -----------------------------------------
	
	protected DataCollection() {}
	
	/**
	 * 		DataCollection constructor with bounds and descriptor arguments
	 */
	protected DataCollection(ISBounds inBounds, RecordDescriptor rd) {
		// Bounds and dimensionality must be set before setAxisOrdering runs, because it builds the
		// default ordering from dimensionality and the axis weights from bounds. A new ISBounds is
		// built from inBounds rather than keeping the caller's object.
		bounds = new ISBounds(inBounds);
		dimensionality = bounds.dim();
		setRecordDescriptor(rd);
		setAxisOrdering(null);
	}
	
	
	/**
	 * 		DataCollection constructor with bounds, descriptor, and axis ordering args
	 */
	protected DataCollection(ISBounds inBounds, RecordDescriptor rd, AxisOrdering ordering) {
		// The same order applies here. The given ordering goes to setAxisOrdering, which stores
		// newOrder.copy() rather than newOrder itself.
		bounds = new ISBounds(inBounds);
		dimensionality = bounds.dim();
		setRecordDescriptor(rd);
		setAxisOrdering(ordering);
	}
	
	////////////////////////////////////  DATUM EXTRACTION  ///////////////////////////////////////
	
	/**
	 * 		create a new Datum and copy a Datum out of this DataCollection to it
	 */
	public Datum datum(IndexSpaceID did) {
		// This always builds a fresh Datum from the descriptor and fills it through the
		// size-checked path, which ends at pdatum.
		Datum newDatum = createDatum();
		datum(newDatum, did);
		return newDatum;
	}
	
	/**
	 * 		create a new Datum and copy a Datum out of this DataCollection to it using a RecordSpec
	 */
	public Datum datum(IndexSpaceID did, RecordSpec spec) {
		// The Datum is shaped by the RecordSpec and filled through its FieldIDMapper.
		Datum newDatum = createDatum(spec);
		datum(newDatum, did, spec.getFieldIDMapper());
		return newDatum;
	}
	
	/**
	 * 		create a new Datum and copy a Datum out of this DataCollection to it using a FieldIDMapper
	 */
	public Datum datum(IndexSpaceID did, FieldIDMapper fmap) {
		// The Datum is shaped by the mapper and filled through the abstract datum, which does no
		// checking, so its layout matches fmap.
		Datum newDatum = createDatum(fmap);
		datum(newDatum, did, fmap);
		return newDatum;
	}
	
	/**
	 * 		copy a Datum out of this DataCollection to another Datum (buffer);
	 *     	an IllegalArgumentError is reported if the Datum is the wrong size
	 */
	public void datum(Datum dtm, IndexSpaceID did) {
		// The Datum must have exactly one slot per attribute of this collection. On a mismatch an
		// IllegalArgumentError is created, the method returns, and dtm is left as it was.
		if (dtm.size() != getNumAttributes()) {
			new IllegalArgumentError(1,
					"Datum is not the right size for this datasource.");
		  return;
		}
		// Only size-checked Datums reach pdatum. Being package-private, pdatum can be overridden
		// only from edu.lormedex.sdb.datasource.
		pdatum(dtm, did);
	}
	
	/**
	 * 		copies a size-checked Datum; subclasses provide the implementation
	 */
	void pdatum(Datum dtm, IndexSpaceID did) { // not implemented
		// This default fills nothing: it creates an SDBError and returns. datum(Datum,
		// IndexSpaceID) and everything built on it, including datum(IndexSpaceID) and the
		// per-point get accessors, leave the Datum untouched unless a subclass in this package
		// overrides pdatum.
		new SDBError(0, "Not implemented");
	}
	
	/**
	 * 		copy a Datum out of this DataCollection to another Datum (buffer) known to be
	 *     	of the right size and shape;  (no error checking is done)
	 */
	public abstract void datum(Datum dtm, IndexSpaceID did
			 	              ,FieldIDMapper fmap);
	
	/**
	 * 		copy a Datum out of this DataCollection to another Datum (buffer) known to be
	 *     	of the right size and shape;  (no error checking is done)
	 */
	public void datum(Datum dtm, IndexSpaceID did
							,RecordSpec recSpec) {
		datum(dtm, did, recSpec.getFieldIDMapper());
	}
	
	/**
	 * 		copy a Datum out of this DataCollection into the given Datum; the
	 *		point is given as an integer array with bounds dimension size.
	 */
	public void datum(Datum d, int[] coordArray) {
		// coordArray is wrapped as an IntegerIndexSpaceID and takes the size-checked path. Its
		// length should equal dim().
		datum(d, new IntegerIndexSpaceID(coordArray));
	}
	

	//////////////////////////////////////  DATA EXTRACTION  //////////////////////////////////////
	
	/**
	 * 		extract a copy of a subblock of this <code>DataCollection</code> from
	 *		a given <code>ISBounds</code> 
	 */
	public DataBlock subblock(ISBounds srcBounds) {
		// The destination bounds are read back from the new block, so the copy uses whatever
		// bounds the block actually holds.
		DataBlock dstBlock = createDataBlock(srcBounds.copyToOrigin());
		subblock(dstBlock, dstBlock.getBounds(), srcBounds);
		return dstBlock;
	}
	
	public DataBlock subblock(RecordSpec rs) {
		// The whole collection is copied with only the selected fields. Unlike the ISBounds
		// overloads, which create the block over copyToOrigin(), the block keeps this collection's
		// bounds.
		DataBlock dstBlock = createDataBlock(bounds, rs);
		subblock(dstBlock, bounds, rs.getFieldIDMapper());
		return dstBlock;
	}
	
	public DataBlock subblock(FieldIDMapper fmap) {
		DataBlock dstBlock = createDataBlock(bounds, fmap);
		subblock(dstBlock, bounds, fmap);
		return dstBlock;
	}
	
	
	/**
	 * 		extract and return a copy of a subblock of this <code>Datasource</code>
	 */
	public DataBlock subblock(ISBounds srcBounds, RecordSpec rs) {
		// As above, the block is created over srcBounds.copyToOrigin() and its own bounds serve as
		// destination, with the fields selected by rs.
		DataBlock dstBlock = createDataBlock(srcBounds.copyToOrigin(), rs);
		subblock(dstBlock, dstBlock.getBounds(), srcBounds, rs);
		return dstBlock;
	}
	
	/**
	 * 		extract and return a copy of a subblock of this <code>DataCollection</code>
	 */
	public DataBlock subblock(ISBounds srcBounds, FieldIDMapper fmap) {
		// Same as the RecordSpec overload, with the mapper used directly.
		DataBlock dstBlock = createDataBlock(srcBounds.copyToOrigin(), fmap);
		subblock(dstBlock, dstBlock.getBounds(), srcBounds, fmap);
		return dstBlock;
	}
	
	
	/**
	 * 		extract a copy of a subblock into a pre-allocated
	 *	 	<code>DataBlock</code> object
	 */
	public abstract void subblock(DataBlock dstBlock, ISBounds dstBounds
								 ,ISBounds srcBounds);
	
	/**
	 * 		extract a copy of a subblock into a pre-allocated
	 *	 	<code>DataBlock</code> object
	 */
	public abstract void subblock(DataBlock dstBlock, ISBounds dstBounds
			                     ,ISBounds srcBounds, FieldIDMapper fmap);
	
	/**
	 * 		extract a copy of a subblock into a pre-allocated
	 *	 	<code>DataBlock</code> object
	 */
	public void subblock(DataBlock theBlock, ISBounds srcBounds) {
		// BasicBlock destinations go to subBasicBlock, with the block's own bounds as destination.
		// Any other block goes through the reshaping overload with no field mapper. The cast on
		// null is needed because null matches both the RecordSpec and the FieldIDMapper overloads,
		// and the call would not compile without it.
		if (theBlock instanceof BasicBlock)
			subBasicBlock((BasicBlock)theBlock, theBlock.getBounds(), srcBounds);
		else
			subblock(theBlock, srcBounds, (FieldIDMapper)null);
	}
	
	/**
	 * 		extract a copy of a subblock into a pre-allocated
	 *	 	<code>DataBlock</code> object
	 */
	void subBasicBlock(BasicBlock theBlock, ISBounds dstBounds
			                               ,ISBounds srcBounds) { 
		// This is the default path for BasicBlock destinations. It is package-private, so only
		// subclasses in this package can give BasicBlock a separate path. srcBounds is passed
		// through without the reshaping or clipping that the FieldIDMapper overload does.
		subblock(theBlock, dstBounds, srcBounds);
	}
	
	
	/**
	 * 		extract a copy of a subblock into a pre-allocated
	 *	 	<code>DataBlock</code> object
	 */
	public void subblock(DataBlock theBlock, ISBounds srcBounds
			                                   ,RecordSpec rs) {
		subblock(theBlock, srcBounds, rs.getFieldIDMapper());
	}
	
	/**
	 * 		extract a copy of a subblock of this <code>Datasource</code> into the given
	 * 		block; the source region takes the block's shape and is clipped to these bounds.
	 */
	public void subblock(DataBlock theBlock, ISBounds srcBounds
			                  ,FieldIDMapper fmap) {
		// When the requested source region has the same shape as the block, it is copied as given.
		// Otherwise the block's own shape sets the extent, and srcBounds supplies only the lower
		// corner.
		ISBounds dstBnds = theBlock.getBounds();
		if (srcBounds.equalShape(dstBnds))
			subblock(theBlock, dstBnds, srcBounds, fmap);
		else {
			// The block's bounds are moved so their lower corner sits at the lower corner of
			// srcBounds, and the upper corner of srcBounds is ignored. For a block 4 wide along an
			// axis and a source lower corner at 8, the region starts at 8 and is 4 wide.
			ISBounds newSrcBnds = dstBnds.copyTo(srcBounds.copyLower());
			// A region that reaches past this collection is cut down to the part inside it. With a
			// collection 10 wide starting at 0, the region above (start 8, width 4) keeps only
			// width 2, so the source passed on can be smaller than dstBnds.
			if(!bounds.contains(newSrcBnds))
				newSrcBnds = bounds.intersection(newSrcBnds);
			subblock(theBlock, dstBnds, newSrcBnds, fmap);
		}
	}
	
	/**
	 * 		extract a copy of a subblock of this <code>DataCollection</code> into the given block.
	 */
	public void subblock(DataBlock theBlock, ISBounds dstBounds
							 			,ISBounds srcBounds, RecordSpec spec) {
		subblock(theBlock, dstBounds, srcBounds, spec.getFieldIDMapper());
	}
	
	/**
	 * 		extract a subblock of this <code>DataCollection</code> using a
	 * 		<code>DSBlockStencil</code> as the guide.
	 */
	public void subblock(DSBlockStencil stencil) {
		// One ISBounds of this dimensionality is reused for every stencil entry. It is passed to
		// getIndexedBlockAndBounds and then used as that entry's source bounds, so it holds
		// meaningful values only within one iteration. A stencil of size 0 copies nothing.
		ISBounds sBounds = new ISBounds(dimensionality);
		int size = stencil.size();
		for (int i = 0; i < size; i++) {
			DataBlock db =stencil.getIndexedBlockAndBounds(sBounds, i);
			subblock(db, sBounds);
		}
	}
	
	
	///////////////////////////////////// GEOMETRY THINGS //////////////////////////////////////////
	
	/**
	 *		returns the number of dimensions in this <code>DataCollection</code>.
	 */
	public final int dim() {
		return dimensionality;
	}
	
	/**
	 * 		returns a <code>ISBounds</code> object with the size and shape of this
	 * 		<code>DataCollection</code>.
	 */
	public final ISBounds copyBounds() {
		return (ISBounds)bounds.clone();
	}
	
	
	/**
	 *		this function returns an <code>ISBounds</code> object that describes the
	 *		shape of this <code>DataCollection</code>.
	 */
	public final ISBounds getBounds() {
		// This returns the stored object itself. Changing it changes this collection's bounds
		// without updating dimensionality or the axis weights; use copyBounds for a separate
		// object.
		return bounds;
	}
	
	/**
	 * 		this function returns an array describing the extent of this
	 * 		<code>DataCollection</code> along each axis.
	 */
	public final int[] getDimensionsArray() {
		return bounds.getDimensionsArray();
	}
	
	
	/**
	 * 		this function returns an array describing the lower bounds of this
	 * 		<code>DataCollection</code>.
	 */
	public final int[] getLowerBoundsArray() {
		return bounds.getLowerArray();
	}
	
	
	/**
	 * 		this function returns an array describing the upper bounds of this
	 * 		<code>DataCollection</code>.
	 */
	final int[] getUpperBoundsArray() {
		return bounds.getUpperArray();
	}
	
	
	/////////////// Indexing Support ///////////////
	
	/**
	 *	This represent the attribute storage order preference
	 *  0: point: all attribute values of one point are contiguous
	 *  1: attribute: all values of one attribute are contiguous
	 */ 
	public final int getDataOrder() {
		return dataOrder;
	}
	
	/**
	 * These values must match the cases accepted by setDataOrder and the tests in
	 * getValuesByAttribute and getValuesByPoint.
	 */
	public static final int pointOrder = 0,
	                        attributeOrder = 1;

	/**
	 *	This represent the attribute storage order preference
	 *  0: point: all attribute values of one point are contiguous
	 *  1: attribute: all values of one attribute are contiguous
	 */ 
	final void setDataOrder(int storageOrder) {
		// Only 0 (pointOrder) and 1 (attributeOrder) are accepted. Any other value creates an
		// SDBError and leaves dataOrder unchanged.
		switch (storageOrder) {
		case 0:
		case 1:
			dataOrder = storageOrder;
			break;
		default:
			new SDBError(1,
					     "Invalid attribute storage order value.");
			break;
		}
	}
	
	/**
	 *		storage offset of an index space point, computed from the axis weights
	 */
	protected final int computeOffset(IndexSpaceID dsid) {
		return computeOffset(dsid.refCoords());
	}

	
	/**
	 *		storage offset of a coordinate array, computed from the axis weights
	 */
	protected final int computeOffset(int[] coordArray) {
		// The offset is the sum of coordinate times axis weight over all axes. With weights {1,
		// 10} and coordinates {3, 2}, the offset is 3 + 20 = 23. Each product is narrowed to int
		// before it is added.
		int offset = 0;
		try {
			// The loop runs up to dimensionality, so extra entries in a longer coordArray are
			// ignored. A shorter array throws ArrayIndexOutOfBoundsException, which is handled
			// below.
			for (int i=0; i<dimensionality; ++i) {
				offset += (int)(coordArray[i]*axisWeights[i]);
			}
			return offset;
		} catch (ArrayIndexOutOfBoundsException e) {
			// After the DimensionalityError is created, 0 is returned. That is also the offset of
			// a point whose coordinates are all zero, so callers cannot tell the two apart.
			new DimensionalityError(0,
									"computeOffset argument has the wrong dimensionality.");
			return 0;
		}
	}  
	
	
	///////////////////////////////////////// SIZE /////////////////////////////////////////////////
	
	/**
	 *  Number of data points in the data collection.
     *
	 * @return  Number of data points in the data collection.
	 */
	public int size() {
		// size lets an SDBException from bounds.volume() propagate. volume() below catches it
		// instead.
		return bounds.volume();
	}
	
	/**
	 *   The volume of the bounds of this Nd array.
     *
	 * @return The volume of the bounds as an integer.
	 */
	public int volume() {
		// On SDBException the message goes to standard error and 0 is returned, the same value as
		// for an empty collection.
		try {
			return bounds.volume();
		} catch (SDBException ex) {
			System.err.println("DataCollection.volume(): " + ex.getMessage());
			return 0;
		}
	}
	
	/**
	 *   The volume of the bounds of this Nd array as a long.
     *
	 * @return The volume of the bounds.
	 */
	public final long longVolume() {
		return bounds.longVolume();
	}
	
	
	//// Datasource specific ////
	
	/**
	 *	Datasource specific.  Stores a clone of the given bounds and
	 *	recomputes the dimensionality and axis weights.
	 */
	protected final void setBounds(ISBounds bounds) {
		// A null argument creates an IllegalArgumentError and leaves bounds, dimensionality and
		// weights unchanged. axisOrdering must already be set before this runs, since the no-arg
		// constructor leaves it null.
		if (bounds != null) {
			this.bounds = (ISBounds)bounds.clone();
			// Dimensionality is refreshed before the weights are rebuilt.
			dimensionality = this.bounds.copyLower().dim();
			axisWeights = axisOrdering.makeAxisWeights(this.bounds);
		}
		else new IllegalArgumentError(1,
								"Datasource.setBounds() was passed a null reference");
	}
	
	
	//------------------------------  ATTRIBUTE ACCESSOR METHODS  ---------------------------------------
	
	/**
	 * 		returns the number of non-coordinate attributes at each datapoint in this
	 * 		<CODE>DataCollection</CODE>.
	 */
	public final int getNumAttributes() {
		return numAttributes;
	}
	
	/**
	 * 		returns the storage type of the record descriptor of this
	 * 		<code>DataCollection</code>.
	 */
	public final int getStorageType() {
		return recordDesc.getStorageType();
	}
	
	/**
	 * 		returns a <CODE>RecordDescriptor</CODE> for the records in this
	 * 		<CODE>DataCollection</CODE>.
	 */
	public final RecordDescriptor getRecordDescriptor() {
		// Callers get recordDesc.copy(), never the stored descriptor.
		return (RecordDescriptor)recordDesc.copy();
	}
	
	/**
	 *		This returns the size of each record.
	 */
	public final int byteSize() {
		return recordDesc.byteSize();
	}
	
	/**
	 * 		This "sticky" function changes the data represented by this data
	 * 		collection so that each of its attributes is a byte.
	 */
	public void useBytesOnly() {
		// numAttributes is re-read from the new descriptor, so the size check in datum(Datum,
		// IndexSpaceID) and the attribute range check in getValues(int) follow the byte view. Each
		// call wraps the current descriptor again, and no path here restores the earlier one.
		recordDesc = new BytesOnlyRecordDescriptor(recordDesc);
		numAttributes = recordDesc.size();
	}
	
	
	//// Datasource specific ////
	/**
	 * 		sets the <CODE>RecordDescriptor</CODE> for this <CODE>DataCollection</CODE>.
	 * 		Should the copy below actually be a "clone?"
	 */
	protected final void setRecordDescriptor(RecordDescriptor recDsc) {
		if (recDsc != null) {
			// The stored descriptor is what recDsc.copy() returns, and numAttributes is always
			// updated together with it. A null argument creates an IllegalArgumentError and
			// changes neither field.
			recordDesc = (RecordDescriptor)recDsc.copy();
			numAttributes = recordDesc.size();
		}
		else new IllegalArgumentError(1,
								"Datasource.setRecordDescriptor() was passed a null reference");
	}
	
	///////////////// Axis Ordering Specifications /////////////////
	
	/**
	 * 		returns a copy of the <code>AxisOrdering</code> object for this 
	 * 		<code>DataCollection</code>.
	 */
	public AxisOrdering getAxisOrdering() {
		// This requires axisOrdering to be set; the no-arg constructor leaves it null.
		return (AxisOrdering)axisOrdering.clone();
	}
	
	
	/**
	 * 		sets an axis ordering for this data collection.  <b>Note</b> the
	 * 		<code>AxisOrdering</code> argument is copied!
	 */
	public void setAxisOrdering(AxisOrdering newOrder) {
		// A null argument selects a default AxisOrdering built from dimensionality, so
		// dimensionality must be set first. A non-null ordering is stored as newOrder.copy().
		if (newOrder == null) {
			axisOrdering = new AxisOrdering(dimensionality);
		}
		else axisOrdering = newOrder.copy();
		// Weights are rebuilt from bounds on every call, so bounds must be set before this runs.
		axisWeights = axisOrdering.makeAxisWeights(bounds);
	}
	
	
	/**
	 * 		this function returns the index space weight value for a coordinate
	 * 		axis.  This value is the number of memory locations between successive
	 * 		values along a particular axis.
	 */
	public final long getAxisWeight(int axis) {
		// There is no range check here. An axis outside the weights array throws
		// ArrayIndexOutOfBoundsException.
		return axisWeights[axis];
	}
	
	
	/**
	 * 		this function returns the index space weight values for all axes.
	 * 		This is the number of memory locations between successive values along
	 * 		each axis.
	 */
	public final long[] getAxisWeights() {
		// The array clone keeps callers from changing the weights that computeOffset uses.
		return (long[])((long[])axisWeights.clone());
	}
	
	
	//////////////// <DataBlock> CREATION SUPPORT //////////////////
	
	/**
	 * 		creates a <code>Datum</code> from the <code>RecordDescriptor</code>
	 * 		for this <code>DataCollection</code>.
	 */
	public final Datum createDatum() {
		return recordDesc.createDatum();
	}
	
	/**
	 * 		creates a <code>Datum</code> from the <code>RecordDescriptor</code>
	 * 		for this <code>DataCollection</code> with the fields selected by the
	 * 		given <code>RecordSpec</code>.
	 */
	public final Datum createDatum(RecordSpec rs) {
		return recordDesc.createDatum(rs);
	}
	
	/**
	 * 		creates a <code>Datum</code> from the <code>RecordDescriptor</code>
	 * 		for this <code>DataCollection</code> with a field for every field
	 * 		which has a mapping in the given <code>FieldIDMapper</code>.
	 * 
	 * @see	edu.lormedex.sdb.common.FieldIDMapper
	 */
	public final Datum createDatum(FieldIDMapper fm) {
		return recordDesc.createDatum(fm);
	}
	
	/**
	 * 		creates a <code>Datum</code> from the <code>RecordDescriptor</code>
	 * 		for this <code>DataCollection</code> following the form of the given
	 * 		<code>Datum</code>.
	 */
	public final Datum createDatum(Datum d) {
		return recordDesc.createDatum(d);
	}
	
	/**
	 * 		creates a <code>Datum</code> made from the given
	 * 		<code>RecordSpec</code> applied to the given <code>Datum</code>.
	 */
	public final Datum createDatum(Datum d, RecordSpec rs) {
		return recordDesc.createDatum(d, rs);
	}
	
	/**
	 * 		creates a <code>Datum</code> made from the given
	 * 		<code>FieldIDMapper</code> applied to the given <code>Datum</code>.
	 * 
	 * @see DataCollection#createDatum(Datum, RecordSpec)
	 */
	public final Datum createDatum(Datum d, FieldIDMapper fm) {
		return recordDesc.createDatum(d, fm);
	}
	
	
	
	
	/**
	 * 		Creates a new Nd Array directly from a bounding object with each point
	 * 		having the type of this recordDescriptor.
	 */
	public final DataBlock createDataBlock(ISBounds bnds) {
		return recordDesc.createDataBlock(bnds);
	}
	
	/**
	 * 		Creates a new Nd Array directly from a bounding object with each point
	 * 		having the type of the given RecordSpec.
	 */
	public final DataBlock createDataBlock(ISBounds bnds, RecordSpec rs) {
		return recordDesc.createDataBlock(bnds, rs);
	}
	
	/**
	 * 		Creates a new Nd Array directly from a bounding object with each point
	 * the type specified by the <code>FieldIDMapper</code>.
	 */
	public final DataBlock createDataBlock(ISBounds bnds, FieldIDMapper fm) {
		return recordDesc.createDataBlock(bnds, fm);
	}
	
	////////////////////////////  GET ATTR VALUE(S) AT A GIVEN IDXPOINT  /////////////////////////////
	
	/**
	 * 		return the double value of the given attribute at a given index space point.
	 * 
	 * @param   attr    attribute index
     * @param   isid    point location in index space
	 * @return  the given attribute value at this index point
	 */
	public double getDouble(IndexSpaceID isid, int attr) { return datum(isid).getDouble(attr); }
	
	/**
	 * 		return the float value of the given attribute at a given index space point.
	 * 
	 * @param   attr    attribute index
     * @param   isid    point location in index space
	 * @return  the given attribute value at this index point
	 */
	public float getFloat(IndexSpaceID isid, int attr) { return datum(isid).getFloat(attr); }

	/**
	 * 		return the int value of the given attribute at a given index space point.
	 * 
	 * @param   attr    attribute index
     * @param   isid    point location in index space
	 * @return  the given attribute value at this index point
	 */
	public int getInt(IndexSpaceID isid, int attr) { return datum(isid).getInt(attr); }
	
	/**
	 * 		return the short value of the given attribute at a given index space point.
	 * 
	 * @param   attr    attribute index
     * @param   isid    point location in index space
	 * @return  the given attribute value at this index point
	 */
	public short getShort(IndexSpaceID isid, int attr) { return datum(isid).getShort(attr); }
	
	/**
	 * 		return the byte value of the given attribute at a given index space point.
	 * 
	 * @param   attr    attribute index
     * @param   isid    point location in index space
	 * @return  the given attribute value at this index point
	 */
	public byte getByte(IndexSpaceID isid, int attr) { return datum(isid).getByte(attr); }
	
	
	/**
	 * 		return the double values at a given index space point.
	 * 
     * @param   isid   index point
	 * @return  an array of the double attribute values
	 */
	public double[] getDoubles(IndexSpaceID isid)                    {return datum(isid).getDoubles(); }
	
	/**
	 * 		return the double values at a given index space point.
	 * 
     * @param   isid   index point
     * @param   fill   space to fill (may be null)
	 * @return  an array of the double attribute values
	 */
	public double[] getDoubles(IndexSpaceID isid, double[] fill)     {return datum(isid).getDoubles(fill); }
	
	/**
	 * 		return the float values at a given index space point.
	 * 
     * @param   isid   index point
	 * @return  an array of float attribute values
	 */
	public float[]  getFloats(IndexSpaceID isid)                    {return datum(isid).getFloats(); }
	
	/**
	 * 		return the float values at a given index space point.
	 * 
     * @param   isid   index point
     * @param   fill   space to fill
	 * @return  an array of float attribute values
	 */
	public float[]  getFloats(IndexSpaceID isid, float[] fill)      {return datum(isid).getFloats(fill); }
	
	/**
	 * 		return the integer values at a given index space point.
	 * 
     * @param   isid   index point
	 * @return  an array of integer attribute values
	 */
	public int[]    getInts(IndexSpaceID isid)                      {return datum(isid).getInts(); }
	
	/**
	 * 		return the int values at a given index space point.
	 * 
     * @param   isid   index point
     * @param   fill   space to fill
	 * @return  an array of integer attribute values
	 */
	public int[]    getInts(IndexSpaceID isid, int[] fill)          {return datum(isid).getInts(fill); }
	
	/**
	 * 		return the short values at a given index space point.
	 * 
     * @param   isid   index point
	 * @return  an array of short attribute values
	 */
	public short[]  getShorts(IndexSpaceID isid)                    {return datum(isid).getShorts(); }
	
	/**
	 * 		return the short values at a given index space point.
	 * 
     * @param   isid   index point
     * @param   fill   space to fill
	 * @return  an array of short attribute values
	 */
	public short[]  getShorts(IndexSpaceID isid, short[] fill)      {return datum(isid).getShorts(fill); }
	
	/**
	 * 		return the byte values at a given index space point.
	 * 
     * @param   isid   index point
	 * @return  an array of byte attribute values
	 */
	public byte[]   getBytes(IndexSpaceID isid)                     {return datum(isid).getBytes(); }
	
	/**
	 * 		return the byte values at a given index space point.
	 * 
     * @param   isid   index point
     * @param   fill   space to fill
	 * @return  an array of byte attribute values
	 */
	public byte[]   getBytes(IndexSpaceID isid, byte[] fill)        {return datum(isid).getBytes(fill); }
	
	
	/////////////////////////////////  GET AN ATTRIBUTE ARRAY  ////////////////////////////////////////
	/**
	 * 		return the double array of a given attribute.
	 * 
	 * @param   attr    attribute index
	 * @return  the given attribute data as an array of doubles
	 */
	public double[] getDoubles(int attr)                            {return getValues(attr).getDoubles();}
	
	/**
	 * 		return the double array of a given attribute.
	 * 
	 * @param   attr    attribute index
	 * @param   fill    array to placed into (may be null)
	 * @return  the given attribute data as an array of doubles
	 */
	public double[] getDoubles(int attr, double[] fill)             {return getValues(attr).getDoubles(fill);}
	
	/**
	 * 		return the float array of a given attribute.
	 * 
	 * @param   attr    attribute index
	 * @return  the given attribute data as an array of floats
	 */
	public float[]  getFloats(int attr)                             {return getValues(attr).getFloats();}
	
	/**
	 * 		return the float array of a given attribute.
	 * 
	 * @param   attr    attribute index
	 * @param   fill    array to placed into (may be null)
	 * @return  the given attribute data as an array of floats
	 */
	public float[]  getFloats(int attr, float[] fill)               {return getValues(attr).getFloats(fill);}
	
	/**
	 * 		return the int array of a given attribute.
	 * 
	 * @param   attr    attribute index
	 * @return  the given attribute data as an array of ints
	 */
	public int[]    getInts(int attr)                               {return getValues(attr).getInts();}
	
	/**
	 * 		return the int array of a given attribute.
	 * 
	 * @param   attr    attribute index
	 * @param   fill    array to placed into (may be null)
	 * @return  the given attribute data as an array of ints
	 */
	public int[]    getInts(int attr, int[] fill)                   {return getValues(attr).getInts(fill);}
	
	/**
	 * 		return the short array of a given attribute.
	 * 
	 * @param   attr    attribute index
	 * @return  the given attribute data as an array of shorts
	 */
	public short[]  getShorts(int attr)                             {return getValues(attr).getShorts();}
	
	/**
	 * 		return the short array of a given attribute.
	 * 
	 * @param   attr    attribute index
	 * @param   fill    array to placed into (may be null)
	 * @return  the given attribute data as an array of shorts
	 */
	public short[]  getShorts(int attr, short[] fill)               {return getValues(attr).getShorts(fill);}
	
	/**
	 * 		return the byte array of a given attribute.
	 * 
	 * @param   attr    attribute index
	 * @return  the given attribute data as an array of bytes
	 */
	public byte[]   getBytes(int attr)                              {return getValues(attr).getBytes();}
	
	/**
	 * 		return the byte array of a given attribute.
	 * 
	 * @param   attr    attribute index
	 * @param   fill    array to placed into (may be null)
	 * @return  the given attribute data as an array of bytes
	 */
	public byte[]   getBytes(int attr, byte[] fill)                 {return getValues(attr).getBytes(fill);}
	
	////////////////////////////  GET ALL ATTRIBUTE ARRAYS(default order)  ///////////////////////////
	/**
	 * 		return all the data of this object in its storage order.
	 * 
	 * @return  a copy of this all the data as an array of doubles
	 */
	public double[] getDoubles()                                    {return getValues().getDoubles();}
	
	/**
	 * 		Fill this array with all the data of this object in its storage order.
	 * 
	 * @param   filler    array to use -- may be null
	 * @return  the data as an array of doubles
	 */
	public double[] getDoubles(double[] filler)                     {return getValues().getDoubles(filler);}
	
	/**
	 * 		return a <b>copy</b> of all attribute data of this object.  This is ordered
	 *      in attribute order.  Basically, each attribute's data is contiguous.
	 * 
	 * @return  a copy of this all the data as an array of doubles
	 */
	public double[] getDoublesByAttribute()                         {return getValuesByAttribute().getDoubles();}
	
	/**
	 * 		fill this array with data of this object.  This is ordered
	 *      in attribute order.  Basically, each attribute's data is contiguous.
	 * 
	 * @param   filler    array to use -- may be null
	 * @return  the data as an array of doubles
	 */
	public double[] getDoublesByAttribute(double[] filler)          {return getValuesByAttribute().getDoubles(filler);}
	
	/**
	 * 		return a <b>copy</b> of all attribute data of this object.  This is ordered
	 *      in point order, e.g., { p1a1, p1a2, p1a3, ..., p1an,
	 *      p2a1 p2a2 ...}.  Basically, each point's data is contiguous.
	 * 
	 * @return  a copy of this all the data as an array of doubles
	 */
	
	public double[] getDoublesByPoint()                             {return getValuesByPoint().getDoubles();}
	
	/**
	 * 		fill this array with data of this object.  This is ordered
	 *      in point order, e.g., { p1a1, p1a2, p1a3, ..., p1an,
	 *      p2a1 p2a2 ...}.  Basically, each point's data is contiguous.
	 * 
	 * @param   filler    array to use -- may be null
	 * @return  the data as an array of doubles
	 */
	public double[] getDoublesByPoint(double[] filler)              {return getValuesByPoint().getDoubles(filler);}
	
	/**
	 * 		return all the data of this object in its storage order.
	 * 
	 * @return  a copy of this all the data as an array of floats
	 */
	public float[]  getFloats()                                    {return getValues().getFloats();}
	
	/**
	 * 		Fill this array with all the data of this object in its storage order.
	 * 
	 * @param   filler    array to use -- may be null
	 * @return  the data as an array of floats
	 */
	public float[]  getFloats(float[] filler)                     {return getValues().getFloats(filler);}
	
	/**
	 * 		return a <b>copy</b> of all attribute data of this object.  This is ordered
	 *      in attribute order.  Basically, each attribute's data is contiguous.
	 * 
	 * @return  a copy of this all the data as an array of floats
	 */
	
	public float[]  getFloatsByAttribute()                         {return getValuesByAttribute().getFloats();}
	
	/**
	 * 		return a <b>copy</b> of all attribute data of this object.  This is ordered
	 *      in point order, e.g., { p1a1, p1a2, p1a3, ..., p1an,
	 *      p2a1 p2a2 ...}.  Basically, each point's data is contiguous.
	 * 
	 * @return  a copy of this all the data as an array of floats
	 */
	public float[]  getFloatsByPoint()                             {return getValuesByPoint().getFloats();}
	
	/**
	 * 		fill this array with data of this object.  This is ordered
	 *      in attribute order.  Basically, each attribute's data is contiguous.
	 * 
	 * @param   filler    array to use -- may be null
	 * @return  the data as an array of floats
	 */
	public float[]  getFloatsByAttribute(float[] filler)         	{return getValuesByAttribute().getFloats(filler);}
	
	/**
	 * 		fill this array with data of this object.  This is ordered
	 *      in point order, e.g., { p1a1, p1a2, p1a3, ..., p1an,
	 *      p2a1 p2a2 ...}.  Basically, each point's data is contiguous.
	 * 
	 * @param   filler    array to use -- may be null
	 * @return  the data as an array of floats
	 */
	public float[]  getFloatsByPoint(float[] filler)             	{return getValuesByPoint().getFloats(filler);}
	
	/**
	 * 		return all the data of this object in its storage order.
	 * 
	 * @return  a copy of this all the data as an array of ints
	 */
	public int[]  getInts()                                     	{return getValues().getInts();}
	
	/**
	 * 		Fill this array with all the data of this object in its storage order.
	 * 
	 * @param   filler    array to use -- may be null
	 * @return  the data as an array of ints
	 */
	public int[]  getInts(int[] filler)                        	{return getValues().getInts(filler);}
	
	/**
	 * 		return a <b>copy</b> of all attribute data of this object.  This is ordered
	 *      in attribute order.  Basically, each attribute's data is contiguous.
	 * 
	 * @return  a copy of this all the data as an array of ints
	 */
	public int[]  getIntsByAttribute()                          	{return getValuesByAttribute().getInts();}
	
	/**
	 * 		return a <b>copy</b> of all attribute data of this object.  This is ordered
	 *      in point order, e.g., { p1a1, p1a2, p1a3, ..., p1an,
	 *      p2a1 p2a2 ...}.  Basically, each point's data is contiguous.
	 * 
	 * @return  a copy of this all the data as an array of ints
	 */
	public int[]  getIntsByPoint()                              	{return getValuesByPoint().getInts();}
	
	/**
	 * 		fill this array with data of this object.  This is ordered
	 *      in attribute order.  Basically, each attribute's data is contiguous.
	 * 
	 * @param   filler    array to use -- may be null
	 * @return  the data as an array of ints
	 */
	public int[]  getIntsByAttribute(int[] filler)            		{return getValuesByAttribute().getInts(filler);}
	
	/**
	 * 		fill this array with data of this object.  This is ordered
	 *      in point order, e.g., { p1a1, p1a2, p1a3, ..., p1an,
	 *      p2a1 p2a2 ...}.  Basically, each point's data is contiguous.
	 * 
	 * @param   filler    array to use -- may be null
	 * @return  the data as an array of ints
	 */
	public int[]  getIntsByPoint(int[] filler)                  	{return getValuesByPoint().getInts(filler);}

	/**
	 * 		return all the data of this object in its storage order.
	 * 
	 * @return  a copy of this all the data as an array of shorts
	 */
	public short[]  getShorts()                                   		{return getValues().getShorts();}
	
	/**
	 * 		Fill this array with all the data of this object in its storage order.
	 * 
	 * @param   filler    array to use -- may be null
	 * @return  the data as an array of shorts
	 */
	public short[]  getShorts(short[] filler)                     		{return getValues().getShorts(filler);}
	
	/**
	 * 		return a <b>copy</b> of all attribute data of this object.  This is ordered
	 *      in attribute order.  Basically, each attribute's data is contiguous.
	 * 
	 * @return  a copy of this all the data as an array of shorts
	 */
	public short[]  getShortsByAttribute()                         	{return getValuesByAttribute().getShorts();}
	
	/**
	 * 		return a <b>copy</b> of all attribute data of this object.  This is ordered
	 *      in point order, e.g., { p1a1, p1a2, p1a3, ..., p1an,
	 *      p2a1 p2a2 ...}.  Basically, each point's data is contiguous.
	 * 
	 * @return  a copy of this all the data as an array of shorts
	 */

	public short[]  getShortsByPoint()                             	{return getValuesByPoint().getShorts();}
	
	/**
	 * 		fill this array with data of this object.  This is ordered
	 *      in attribute order.  Basically, each attribute's data is contiguous.
	 * 
	 * @param   filler    array to use -- may be null
	 * @return  the data as an array of shorts
	 */
	public short[]  getShortsByAttribute(short[] filler)         	{return getValuesByAttribute().getShorts(filler);}
	
	/**
	 * 		fill this array with data of this object.  This is ordered
	 *      in point order, e.g., { p1a1, p1a2, p1a3, ..., p1an,
	 *      p2a1 p2a2 ...}.  Basically, each point's data is contiguous.
	 * 
	 * @param   filler    array to use -- may be null
	 * @return  the data as an array of shorts
	 */
	public short[]  getShortsByPoint(short[] filler)            	{return getValuesByPoint().getShorts(filler);}
	
	/**
	 * 		return all the data of this object in its storage order.
	 * 
	 * @return  a copy of this all the data as an array of bytes
	 */
	public byte[]  getBytes()                                    	{return getValues().getBytes();}
	
	/**
	 * 		Fill this array with all the data of this object in its storage order.
	 * 
	 * @param   filler    array to use -- may be null
	 * @return  the data as an array of bytes
	 */
	public byte[]  getBytes(byte[] filler)                       	{return getValues().getBytes(filler);}
	
	/**
	 * 		return a <b>copy</b> of all attribute data of this object.  This is ordered
	 *      in attribute order.  Basically, each attribute's data is contiguous.
	 * 
	 * @return  a copy of this all the data as an array of bytes
	 */
	public byte[]  getBytesByAttribute()                       		{return getValuesByAttribute().getBytes();}
	
	/**
	 * 		return a <b>copy</b> of all attribute data of this object.  This is ordered
	 *      in point order, e.g., { p1a1, p1a2, p1a3, ..., p1an,
	 *      p2a1 p2a2 ...}.  Basically, each point's data is contiguous.
	 * 
	 * @return  a copy of this all the data as an array of bytes
	 */
	public byte[]  getBytesByPoint()                         		{return getValuesByPoint().getBytes();}
	
	/**
	 * 		fill this array with data of this object.  This is ordered
	 *      in attribute order.  Basically, each attribute's data is contiguous.
	 * 
	 * @param   filler    array to use -- may be null
	 * @return  the data as an array of bytes
	 */
	public byte[]  getBytesByAttribute(byte[] filler)            	{return getValuesByAttribute().getBytes(filler);}
	
	/**
	 * 		fill this array with data of this object.  This is ordered
	 *      in point order, e.g., { p1a1, p1a2, p1a3, ..., p1an,
	 *      p2a1 p2a2 ...}.  Basically, each point's data is contiguous.
	 * 
	 * @param   filler    array to use -- may be null
	 * @return  the data as an array of bytes
	 */
	public byte[]  getBytesByPoint(byte[] filler)            		{return getValuesByPoint().getBytes(filler);}

	
	/**
	 *  returns all values of this data collection in its data order.
	 */
	public abstract Values getValues();
	
	/**
	 * When the stored order is already attribute order, the values are returned as stored.
	 * Otherwise they are reordered using the attribute count.
	 */
	public Values getValuesByAttribute() {
		return (getDataOrder() == attributeOrder)
	        	? getValues()
	        	: getValues().reorder(getNumAttributes());
	}
	
	/**
	 * The reverse case passes volume(), the number of points, to reorder. If volume() fails, its 0
	 * is what reorder receives.
	 */
	public Values getValuesByPoint() {
		return (getDataOrder() == pointOrder)
	        	? getValues()
	        	: getValues().reorder(volume());
	}
	
	public Values getValues(int attr) {
		// A valid attr is 0 to getNumAttributes()-1. Otherwise an SDBError is created and null is
		// returned, so callers such as getDoubles(int), which call a method on the result, throw
		// NullPointerException.
		if (attr < 0 || attr >= getNumAttributes()) {
			new SDBError(1,"getValues: invalid attribute index: " + attr);      
			return null;
		} else {
			// A one-field RecordSpec extracts this attribute over the whole collection into a new
			// DataBlock, so each call copies every point of that attribute.
			RecordSpec rs=new RecordSpec(new int[] {attr});
			return subblock(bounds,rs).getValues();
		}
	}
}
