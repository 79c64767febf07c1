package edu.lormedex.sdb.datasource;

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
import edu.lormedex.sdb.common.ShortValues;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** AttributeOrderBFDS is an attribute-ordered BinaryFileDataSource.  All values of one
 *  attribute are stored in the file before the values of the next attribute.
 */ 
public class AttributeOrderBFDS extends BinaryFileDataSource {

    /**
     * Allocated on first use in readBytes and reused for every single-datum read. It is sized to
     * the largest attribute, so any one attribute value fits.
     */
    private
	ByteBuffer datumBuffer = null;

    /**
     * Indexed by position in the FieldIDMapper, as allocateIOBuffer and the read loops use it.
     * fullBufferSize is the byte count of each full read of a rod, and lastBufferSize is the byte
     * count of the final read.
     */
    private int[]
	fullBufferSize,
	lastBufferSize;
    /**
     * Number of channel reads needed to cover one rod of a field. It starts at 1 until
     * allocateIOBuffer sizes the buffer.
     */
    private int[]
	readsPerRod = null;

    /** Constructs an AttributeOrderBFDS with ByteOrder and zero offset to the first data item.
     */
    public
    AttributeOrderBFDS(
	String name,
	RecordDescriptor rd,
	ISBounds bounds,
	AxisOrdering ao,
	String URL,
	ByteOrder endian) {
	this(name, rd, bounds, ao, URL, endian, 0);
    }

    /** Constructs an AttributeOrderBFDS with specified ByteOrder and offset
     *  from the start of the file to the first data item.
     */
    public
    AttributeOrderBFDS(
	String name,
	RecordDescriptor rd,
	ISBounds bounds,
	AxisOrdering ao,
	String URL,
	ByteOrder endian,
	int iniOffset) {
	super(name, rd, bounds, ao, URL, endian, iniOffset);

	dataOrder = 1;
	int numAttr = recordDesc.getNumAttributes();
	initializeBuffers(numAttr);

	lastBufferSize = new int[numAttr];
	fullBufferSize = new int[numAttr];
	readsPerRod = new int[numAttr];

	// Every field starts as a single read of one rod until allocateIOBuffer runs.
	for (int i = 0; i < lastBufferSize.length; i++) {
	    lastBufferSize[i] = 0;
	    fullBufferSize[i] = 0;
	    readsPerRod[i] = 1;
	}
    }

    /** Returns the Datum for the requested IndexSpaceID.
     *
     *  @see edu.lormedex.sdb.datasource.DataSource
     */
    public Datum datum(IndexSpaceID did) {

	Datum returnVal = recordDesc.createDatum();
	datum(returnVal, did);

	return returnVal;
    } 

    /**
     * Reads one attribute value at isid into datumBuffer. All values of an attribute form one
     * block of volume() elements, and blocks follow record order. Example: attributes of 4 and 2
     * bytes, volume 100, element 7 of the second attribute is at 7*2 + 4*100 + iniOffset = 414 +
     * iniOffset.
     */
    private void
    readBytes(IndexSpaceID isid, int nBytes, int offset) {

	if (datumBuffer == null) {
	    // The read below may take more than nBytes, because it fills the buffer's remaining space.
	    // The value is decoded from position 0.
	    datumBuffer = ByteBuffer.allocateDirect(recordDesc.getMaxAttributeByteSize());
	    // Makes multi-byte values decode in the file's byte order.
	    datumBuffer.order(endian);
	}

	try {
	    long fileOffset = AxisOrdering.computeOffset(isid, axisWeights)
		    * nBytes
		    + offset * volume()
		    + iniOffset;

	    // Consecutive reads that are already contiguous skip the seek.
	    if (fileOffset != raFile.getFilePointer())
		raFile.seek(fileOffset);

	    datumBuffer.clear();
	    fChannel.read(datumBuffer);
	    // Rewinds so decoding starts at the first byte read.
	    datumBuffer.position(0);
	}
	catch (IOException e) {
	    new FileError (1,
		"BinaryFileDataSource.datum(Datum, IndexSpaceID):: IOException: " + e);
	}
    }

    /** Passes the Datum for the requested IndexSpaceID back through the argument Datum.
     *  @param datum Datum whose values will be set.
     *  @param did IndexSpaceID designating the location of the requested Datum.
     *
     *  @see edu.lormedex.sdb.datasource.DataSource
     */

    public void 
    datum(Datum datum, IndexSpaceID did) {

	checkActivated();
	int[] storageType = recordDesc.getStorageTypes();
	int[] byteSize = recordDesc.attributeByteSizes();
	int[] attributeOffset = recordDesc.byteOffsets();

	// The Datum must have one slot per record field, otherwise nothing is read.
	if (datum.size() != recordNumFields)
	    new IllegalArgumentError(1, "Datum is not the right size for this datasource.");
	else {
	    // Each attribute lives in its own block of the file, so every field needs its own seek and
	    // read.
	    for (int i = 0; i < recordNumFields; i++) {
		readBytes(did, byteSize[i], attributeOffset[i]);
		setDatum(i, storageType[i], datum, datumBuffer);
	    }
	}
    }

    /** Passes the Datum for the requested IndexSpaceID back through the argument Datum.
     *  This version can specify a subset of fields which are pre-loaded into the argument Datum.
     *  @param datum Datum whose values will be set.
     *  @param did IndexSpaceID designating the location of the requested Datum.
     *  @param recSpec RecordSpec indicating those fields which are to be filled.  The Datum is expected to
     *    be the same size as the RecordSpec and is mapped accordingly.
     *
     *  @see edu.lormedex.sdb.datasource.DataSource
     */
    public void
    datum(Datum datum, IndexSpaceID did, RecordSpec recSpec) {

	checkActivated();
	int[] storageType = recordDesc.getStorageTypes();
	int[] byteSize = recordDesc.attributeByteSizes();
	int[] attributeOffset = recordDesc.byteOffsets();
	int[] fieldNumbers = recSpec.getFieldNumbers();


	if (datum.size() != recSpec.size())
	    new IllegalArgumentError(1, "Datum is not the right size for this request.");
	else {
	    // Only the fields named by the RecordSpec are read, each from its own attribute block.
	    for (int i = 0; i < recSpec.size(); i++) {
		readBytes(did, byteSize[fieldNumbers[i]], attributeOffset[fieldNumbers[i]]);
		setDatum(i, storageType[fieldNumbers[i]], datum, datumBuffer);
	    }
	}
    }

    /** Passes the Datum for the requested IndexSpaceID back through the argument Datum.
     *  This version can specify a subset of fields which are pre-loaded into the argument Datum.
     *  @param datum Datum whose values will be set.
     *  @param did IndexSpaceID designating the location of the requested Datum.
     *  @param mp FieldIDMapper indicating those fields which are to be filled.  The Datum is expected to
     *    be the same size as the RecordSpec it designates and is mapped accordingly.  Fields
     *    ordered in the Datum in the order in which they are ordered in the FieldIDMapper -- 
     *    NOT their original order in the data source.
     *
     *  @see edu.lormedex.sdb.datasource.DataSource
     */
    public void datum(Datum datum, IndexSpaceID did, FieldIDMapper mp) {

	checkActivated();
	int[] storageType = recordDesc.getStorageTypes();
	int[] byteSize = recordDesc.attributeByteSizes();
	int[] attributeOffset = recordDesc.byteOffsets();

	// componentFields index this source's record; compositeFields index the argument Datum. Entry
	// i of both describes the same field.
	int[] componentFields = mp.getComponentFields();
	int[] compositeFields = mp.getCompositeFields();

	if (datum.size() <= mp.getMaxCpsID())
	    new IllegalArgumentError(1, "Datum is not the right size for this request.");
	else {
	    for (int i = 0; i < mp.size(); i++) {
		readBytes(did, byteSize[componentFields[i]], attributeOffset[componentFields[i]]);
		setDatum(compositeFields[i], storageType[componentFields[i]], datum, datumBuffer);
	    }
	}
    }

    /** Returns the Datum for the requested IndexSpaceID. 
     *  @return Datum at this point.
     *
     *  @param did IndexSpaceID designating the location of the requested Datum.
     *  @param spec RecordSpec indicating those fields which are to be returned.
     */
    public Datum datum(IndexSpaceID did, RecordSpec spec) {

	// Only the requested fields are read, straight into returnVal in their stored types.
	Datum returnVal = recordDesc.createDatum(spec);

	datum(returnVal, did, spec);

	return returnVal;
    }

    /**
     * Sizes I/O buffer i to hold one rod of unitByteSize values. If less is granted, the rod is
     * split into several reads. Example: 4-byte values and a rod of 1000 need 4000 bytes.
     */
    private void
    allocateIOBuffer(int i, int unitByteSize, int rodSize) {
	long neededSize = unitByteSize * rodSize;

	// Buffer sizes are ints, so a larger request is capped at Integer.MAX_VALUE.
	if (neededSize > Integer.MAX_VALUE)
	    allocateBuffer(i, (long) Integer.MAX_VALUE);
	else
	    allocateBuffer(i, (int) neededSize);


	int gotSize = getBufferSize(i);
	// The full request was granted, so the whole rod is one read of gotSize bytes.
	if (gotSize == neededSize) {
	    lastBufferSize[i] = gotSize;
	    readsPerRod[i] = 1;
	}
	else {
	    // Rounds down to a whole number of values so no value is split across two reads. Example:
	    // 1502 bytes of 4-byte values gives 1500.
	    fullBufferSize[i] = (gotSize / unitByteSize) * unitByteSize;
	    gotSize = fullBufferSize[i];
	    readsPerRod[i] = (int) (neededSize / gotSize);
	    long lastSize = neededSize % gotSize;
	    if (lastSize > 0) {
		++readsPerRod[i];
		lastBufferSize[i] = (int) lastSize;
	    }
	    else
		lastBufferSize[i] = gotSize;
	}
    }


    /**
     * Fills dstBlock with the values inside srcBounds. For each rod start from iter and each
     * mapped field, the whole rod is read from that field's block and stored into the block's
     * interleaved data array.
     */
    void
    subBasicBlock(
	    BasicBlock dstBlock,		// Output
	    ISBounds dstBounds,
	    ISBounds srcBounds,
	    FieldIDMapper mp) {

	int[] intData = null;
	float[] floatData = null;
	double[] doubleData = null;
	short[] shortData = null;
	byte[] byteData = null;

	// The destination array interleaves compositeNumFields values per element. A value goes at
	// compositeNumFields*dstIndex + field, and the next element along the rod is
	// compositeNumFields further on.
	int compositeNumFields = dstBlock.getRecordDescriptor().getNumAttributes();

	int numFields = mp.size();

	// Length of one rod along the least significant axis.
	int rodSize = srcBounds.getDimensions().getCoord(leastSignificantAxis);

	// Set up iteration and mapping information for access.
	ISIterator iter = new ISIterator(srcBounds, axisOrdering, steps);

	ISIDMapper boundsMapper = new ISIDMapper(srcBounds, dstBounds);

	int[] componentFields = mp.getComponentFields();
	int[] compositeFields = mp.getCompositeFields();

	int[] attributeByteSizes = recordDesc.attributeByteSizes();
	int[] attributeOffsets = recordDesc.byteOffsets();

	// Get the destination data array matching the block's storage type.
	int dataType = dstBlock.getStorageType();
	// Only the array matching dataType is set. The decoding switch below must use the same
	// storage-type codes.
	if (dataType == 7)
	    intData = ((IntValues) dstBlock.getValues()).getDataReference();
	else if (dataType == 8)
	    floatData = ((FloatValues) dstBlock.getValues()).getDataReference();
	else if (dataType == 5 || dataType == 6)
	    shortData = ((ShortValues) dstBlock.getValues()).getDataReference();
	else if (dataType == 9)
	    doubleData = ((DoubleValues) dstBlock.getValues()).getDataReference();
	else if (dataType == 11)
	    byteData = ((MixedValues) dstBlock.getValues()).getDataReference();
	else
	    byteData = ((ByteValues) dstBlock.getValues()).getDataReference();

	// Now create the buffers that are suitable for the unit byte transfer size.
	// The I/O buffer is allocated and sized so that it contains an integral
	//   number of units specified in ISBounds
	for (int i = 0; i < numFields; i++) {
	    // Buffer i belongs to mapper position i, which is the attr index used in the read loop.
	    allocateIOBuffer(i, attributeByteSizes[componentFields[i]], rodSize);
	}

	try {
	    componentFields = mp.getComponentFields();
	    compositeFields = mp.getCompositeFields();
	    iter.init();
	    while (iter.valid()) {
		for (int attr = 0; attr < numFields; attr++) {
		    // Same layout as readBytes: element offset times value size, plus the start of this
		    // attribute's block.
		    long fileOffset = AxisOrdering.computeOffset(iter, axisWeights)
			    * attributeByteSizes[componentFields[attr]]
			    + attributeOffsets[componentFields[attr]] * volume()
			    + iniOffset;
		    // The mapper gets a copy, so iter itself is never handed to it; iter stays at the rod
		    // start for the remaining fields and for iter.next().
		    iterCopy.assign(iter);

		    int dstIndex = dstBlock.computeOffset(boundsMapper.toComposite(iterCopy));
		    int dataArrayOffset = compositeNumFields * dstIndex + compositeFields[attr];

		    if (fileOffset != raFile.getFilePointer())
			raFile.seek(fileOffset);

		    // The buf size was set so that there are a full number of record
		    //  units in the rod -- but it may not fill up the rod completely.
		    for (int b = 0; b < readsPerRod[attr]; b++) {

			ByteBuffer iobuf = getBuffer(attr);
			iobuf.clear();

			// Every read except the last uses the full size; the last read takes lastBufferSize.
			if (b < readsPerRod[attr] - 1)
			    iobuf.limit(fullBufferSize[attr]);
			else
			    iobuf.limit(lastBufferSize[attr]);

			fChannel.read(iobuf);
			iobuf.position(0);

			// Decodes values until the bytes read are used up. Each value advances one element
			// along the rod in the destination.
			while (iobuf.position() < iobuf.limit()) {
			    switch (dataType) {
			    case 2:
			    case 3:
			    case 4:
				byteData[dataArrayOffset] = iobuf.get();
				break;
			    case 5:
				shortData[dataArrayOffset] = iobuf.getShort();
				break;
			    case 7:
				intData[dataArrayOffset] = iobuf.getInt();
				break;
			    case 8:
				floatData[dataArrayOffset] = iobuf.getFloat();
				break;
			    case 9:
				doubleData[dataArrayOffset] = iobuf.getDouble();
				break;
			    case 11:
				new InternalFaultError(1,
					"Records not implemented.");
				break;
			    default:
				new InternalFaultError(1,
					"Unsupported StorageType: " + dataType);
			    }

			    dataArrayOffset += compositeNumFields * dstBlock.getAxisWeight(leastSignificantAxis);
			}
		    }
		}
		iter.next();
	    }
	} catch (IOException e) {
	    new FileError (1,
		    "IO Exception in BinaryFileDataSource.subblock(DB, ISB, ISB,FieldIDMapper)::" + e);
	}
    }

    /**
     * Composite-block version: rods are passed to the block through setAttributeOrderRod rather
     * than decoded here.
     */
    void
    subCompositeBlock(
	    CompositeBlock dstBlock,
	    ISBounds dstBounds,
	    ISBounds inputSrcBounds,
	    FieldIDMapper mp) {

	// The copy leaves the caller's bounds unchanged. Making it relative to bounds.lower puts
	// iterator coordinates in the file's zero-based frame used by axisWeights.
	ISBounds srcBounds = inputSrcBounds.copy().makeRelativeTo(bounds.lower);

	// Length of one rod along the least significant axis.
	int rodSize = srcBounds.getDimensions().getCoord(leastSignificantAxis);
	// Distance in the destination between consecutive elements of a rod.
	int datumArrayStep = (int) dstBlock.getAxisWeight(leastSignificantAxis);

	// Map everything if given a null map.
	if (mp == null) mp = new FieldIDMapper(dstBlock.getNumAttributes());

	int numFields = mp.size();
	int[] componentFields = mp.getComponentFields();

	int[] attributeByteSizes = recordDesc.attributeByteSizes();
	int[] attributeOffsets = recordDesc.byteOffsets();
	int[] storageTypes = recordDesc.getStorageTypes();

	// Set up a lot of preliminary information for access.

	ISIterator iter = new ISIterator(srcBounds, axisOrdering, steps);

	// Now create the buffers that are suitable for the unit byte transfer size.
	// The I/O buffer is allocated and sized so that it contains an integral
	//   number of units specified in ISBounds
	for (int i = 0; i < numFields; i++) {
	    allocateIOBuffer(i, attributeByteSizes[componentFields[i]], rodSize);
	}

	ISIDMapper boundsMapper = new ISIDMapper(srcBounds, dstBounds);

	try {
	    iter.init();

	    while (iter.valid()) {
		for (int attr = 0; attr < numFields; attr++) {
		    long fileOffset = AxisOrdering.computeOffset(iter, axisWeights)
			    * attributeByteSizes[componentFields[attr]]
			    + attributeOffsets[componentFields[attr]] * volume()
			    + iniOffset;

		    iterCopy.assign(iter);
		    int dstIndex = dstBlock.computeOffset(boundsMapper.toComposite(iterCopy));

		    if (fileOffset != raFile.getFilePointer())
			raFile.seek(fileOffset);

		    int thisDstAttr = componentFields[attr];
		    int thisByteSize = attributeByteSizes[thisDstAttr];
		    int thisType = storageTypes[thisDstAttr];
		    int bufUnitSize = fullBufferSize[attr] / thisByteSize;

		    for (int b = 0; b < readsPerRod[attr]; b++) {
			ByteBuffer iobuf = getBuffer(attr);
			iobuf.clear();
			if(b < readsPerRod[attr]-1)
			    iobuf.limit(fullBufferSize[attr]);
			else {
			    iobuf.limit(lastBufferSize[attr]);
			    bufUnitSize = lastBufferSize[attr] / thisByteSize;
			}

			fChannel.read(iobuf);
			iobuf.position(0);

			dstBlock.setAttributeOrderRod(
				iobuf,
				bufUnitSize,
				dstIndex,
				datumArrayStep,
				thisDstAttr,
				thisByteSize,
				thisType);

			// Moves past the values just written, so the next read of the same rod continues after
			// them.
			dstIndex += datumArrayStep * bufUnitSize;
		    }
		}
		iter.next();
	    }
	} catch (IOException e) {
	    new FileError (1,
		    "IO Exception in BinaryFileDataSource.subblock(DataBlock, ISBounds, ISBounds,FieldIDMapper)::" + e);
	}
    }

    // Versions of subblock that pass down to mapped versions of subblock.

    void
    subBasicBlock(
	    BasicBlock dstBlock,
	    ISBounds dstBounds,
	    ISBounds srcBounds,
	    RecordSpec recSpec) {
	subBasicBlock(dstBlock, dstBounds, srcBounds, new FieldIDMapper(recSpec));
    }

    void
    subCompositeBlock(
	CompositeBlock dstBlock,
	ISBounds dstBounds,
	ISBounds inputSrcBounds,
	RecordSpec recSpec) {
	subCompositeBlock(dstBlock, dstBounds, inputSrcBounds, new FieldIDMapper(recSpec));
    }

    // Versions of subblock that map all fields of the destination block.
    void
    subBasicBlock(
	    BasicBlock b,
	    ISBounds dstBounds,
	    ISBounds bnds) {
	// A RecordSpec over all of the block's attributes, so every field is mapped.
	subBasicBlock(b, dstBounds, bnds, new RecordSpec(b.getNumAttributes()));
    }

    void
    subCompositeBlock(
	    CompositeBlock b,
	    ISBounds dstBounds,
	    ISBounds bnds) {
	subCompositeBlock(b, dstBounds, bnds, new FieldIDMapper(b.getNumAttributes()));
    }


    /** Returns a human-readable String describing the object.
     *  @return A human-readable String describing the object.
     */
    public String toString() {
	StringBuffer result = new StringBuffer("Attribute Order BinaryFileDataSource: raFile=");
	result.append(raFile);
	result.append("\n");

	// Any order other than big-endian is reported as little-endian.
	if (endian.equals(ByteOrder.BIG_ENDIAN))
	    result.append("            format=big-endian\n");
	else
	    result.append("            format=little-endian\n");

	result.append(super.toString());
	return new String(result);

    }

    /** Returns true if this AttributeOrderBFDS equals the DataSource supplied as an argument.
     */
    public boolean equals(Object o) {
	// Equal only to another AttributeOrderBFDS with the same byte order and equal superclass
	// state.
	if (o instanceof AttributeOrderBFDS) {
	    AttributeOrderBFDS d = (AttributeOrderBFDS)o;
	    return
		endian.equals(d.endian) &&
		super.equals(d);
	}
	else
	    return false;
    }
}
