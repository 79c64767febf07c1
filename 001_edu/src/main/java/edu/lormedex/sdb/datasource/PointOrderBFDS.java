package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.ByteValues;
import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.DoubleValues;
import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.FloatValues;
import edu.lormedex.sdb.common.IntValues;
import edu.lormedex.sdb.common.InternalFaultError;
import edu.lormedex.sdb.common.MixedValues;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.common.RecordSpec;
import edu.lormedex.sdb.common.SDBError;
import edu.lormedex.sdb.common.ShortValues;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * Reads records stored contiguously, all fields of one record together, at file byte iniOffset +
 * record index * recordByteSize; block reads go one rod, along the least significant axis, at a
 * time.
 */
public class PointOrderBFDS extends BinaryFileDataSource {

    /**
     * The readsPerRod, fullBufLimit and lastBufLimit values are set by
     * allocateIOBuffer and used by the subblock methods.  They tell how to
     * read a rod from the file.
     * There are 2 cases handled here: (1) 1 rod can be read into the
     * buffer at one time and (2) it takes multiple reads (readsPerRod)
     * to read 1 rod into the buffer.
     * <p/>
     * In the first case (1), readsPerRod is 1 and fullBufLimit and
     * lastBufLimit are both the size of the whole buffer.
     * <p/>
     * In case 2, readsPerRod is the number of reads it takes to read a rod.
     * fullBufLimit is the buffer size rounded down to a whole number of
     * records, and lastBufLimit is the number of bytes in the last read.
     */
    int readsPerRod = 1;     // number of reads required to read a rod
    /**
     * In the multi-read case this is always a whole number of records.
     */
    int fullBufLimit = 0;    // Number of bytes in a full read
    int lastBufLimit = 0;    // Number of bytes in the read to read the last chunk of data
    private ByteBuffer datumBuffer;

    /**
     * Builds the source from the file description, with its data file URL and byte order.
     */
    public PointOrderBFDS(String name, FDLDescriptor fdl) {
        this(name, fdl.getRecordDescriptor(), fdl.getBounds(), fdl.getAxisOrdering(), fdl.getDataFileURL(), fdl.endianness);
    }

    public PointOrderBFDS(String name, RecordDescriptor recordDesc, ISBounds theBounds, AxisOrdering ordering, String URL, ByteOrder endian) {
        super(name, recordDesc, theBounds, ordering, URL, endian);
        dataOrder = 0;
    }

    public PointOrderBFDS(String name, RecordDescriptor recordDesc, ISBounds theBounds, AxisOrdering ordering, String URL, ByteOrder endian, int offset) {
        super(name, recordDesc, theBounds, ordering, URL, endian, offset);
        dataOrder = 0;
    }

    /**
     * Used by an application to get the value at a particular location in an
     * N-D space.  A new datum is allocated and is returned to the caller.
     * It is the application's responsibility to recycle the returned Datum as
     * only it can determine if it is safe to reuse the datum.
     */
    @Override
    public Datum datum(IndexSpaceID did) {
        // The full-record datum is new on every call, and the caller owns it.
        Datum returnVal = recordDesc.createDatum();
        datum(returnVal, did);
        return returnVal;
    }

    /**
     * Read an attribute/datum into the internal data buffer.
     * Reposition the file pointer, if necessary.
     */
    private void readDatumBuffer(IndexSpaceID did) {
        checkActivated();

        if (datumBuffer == null) {
            // Allocated once and sized for exactly one record; the byte order is set so that
            // multi-byte fields decode in the file's order rather than the ByteBuffer default,
            // big-endian.
            datumBuffer = ByteBuffer.allocateDirect(recordByteSize);
            datumBuffer.order(endian);
        }

        try {
            // Record index times record size plus the initial offset, e.g. index 5, 12-byte
            // records and iniOffset 64 give byte 124.
            long fileOffset = (AxisOrdering.computeOffset(did, axisWeights)) * (recordByteSize) + iniOffset;
            // Seeks only when the file pointer is elsewhere, so reading consecutive records needs
            // no seek.
            if (fileOffset != raFile.getFilePointer())
                raFile.seek(fileOffset);

            // clear resets the limit to the capacity, one record, so a single read fills at most
            // one record.
            datumBuffer.clear();

            // the number of bytes read is not checked
            fChannel.read(datumBuffer);
            // pdatum does not reposition between fields, so it relies on reading them in stored
            // order starting from byte 0.
            datumBuffer.position(0);
            // do useful IO stats
            readCounter++;
            readLength += recordByteSize;
        }
        catch (IOException e) {
            new FileError(1,
                    "BinaryFileDataSource.datum(Datum, IndexSpaceID):: IOException: "
                    + e);
        }
    }

    /**
     * Reads the datum into the internal datumBuffer, then unpacks each field.
     */
    @Override
    void pdatum(Datum datum, IndexSpaceID did) {
        int storageType;

        readDatumBuffer(did);

        for (int i = 0; i < recordNumFields; i++) {
            storageType = recordDesc.getStorageType(i);

            setDatum(i, storageType, datum, datumBuffer);
        }
    }


    /**
     * Get a projection datum.  Only the fields in the RecordSpec are filled
     * into the datum.
     */
    @Override
    public void datum(Datum datum, IndexSpaceID did, RecordSpec recSpec) {
        int fieldOffset;
        int[] fieldNumbers;
        int storageType;

        fieldNumbers = recSpec.getFieldNumbers();

        // will fill fields in recSpec into datum (at the dense position), e.g.
        // fields 0 - ~number of fields in RecordSpec - 1.
        readDatumBuffer(did);
        // The i-th requested field is written at dense position i; the buffer is repositioned to
        // each field's byte offset, so the spec may list fields in any order.
        for (int i = 0; i < recSpec.size(); i++) {
            storageType = recordDesc.getAttribute(fieldNumbers[i]).getStorageType();

            fieldOffset = recordDesc.byteOffset(fieldNumbers[i]);
            datumBuffer.position(fieldOffset);
            setDatum(i, storageType, datum, datumBuffer);
        }
    }

    @Override
    public void datum(Datum datum, IndexSpaceID did, FieldIDMapper mp) {

        int[] componentFields;
        int[] compositeFields;
        int storageType;
        int fieldOffset;

        componentFields = mp.getComponentFields();
        compositeFields = mp.getCompositeFields();
        readDatumBuffer(did);
        // Reads record field componentFields[i] and stores it at position compositeFields[i] of
        // the datum.
        for (int i = 0; i < mp.size(); i++) {
            storageType = recordDesc.getAttribute(componentFields[i]).getStorageType();

            fieldOffset = recordDesc.byteOffset(componentFields[i]);
            datumBuffer.position(fieldOffset);
            setDatum(compositeFields[i], storageType, datum, datumBuffer);
        }
    }


    @Override
    public Datum datum(IndexSpaceID did, RecordSpec spec) {

        checkActivated();

        Datum returnVal;

        // The RecordSpec will be referenced in the returned Datum, so be
        // careful not to trash the RecordSpec.
        returnVal = getRecordDescriptor().createDatum(spec);

        // Only the requested fields are read, straight into returnVal in their stored types.
        datum(returnVal, did, spec);
        return returnVal;
    }

    /**
     * Sets up the IO buffer and the readsPerRod, fullBufLimit and
     * lastBufLimit values.
     *
     * @param numUnits number of units to read (e.g. rod or slice)
     * @param unitSize number of bytes per unit
     */
    private void allocateIOBuffer(int numUnits, int unitSize) {

        // Bytes in one rod, e.g. 100 records of 12 bytes is 1200.
        int rodByteSize = numUnits * unitSize;

        // If the method returns true, then allocated a new buffer
        if (allocateBuffer(rodByteSize)) {
            // the entire rod is read in the first read.
            fullBufLimit = lastBufLimit = getBufferSize();
            // The whole rod fits, so one read of the whole buffer covers it.
            readsPerRod = 1;
        }
        else {
            int bufSize = getBufferSize();
            if ((bufSize % recordByteSize) != 0) {
                // reduce the read by some number of bytes so we
                // read an integer number of records at a time.
                fullBufLimit = (bufSize / recordByteSize) * recordByteSize;
                // The limit is applied now so the buffer already matches fullBufLimit before the
                // first read; the read loops set it again on every pass.
                getBuffer().limit(fullBufLimit);
            }
            else {
                // the buffer holds a whole number of records
                fullBufLimit = bufSize;
            }
            // With a 1000-byte buffer and 12-byte records, fullBufLimit is 996; a rod of 100
            // records is 1200 bytes, so the quotient here is 1, lastBufLimit becomes 1200 % 996 =
            // 204 and readsPerRod ends up 2.
            readsPerRod = rodByteSize / fullBufLimit;
            lastBufLimit = fullBufLimit;

            if ((rodByteSize % fullBufLimit) != 0) {
                // what's left over?
                lastBufLimit = rodByteSize % fullBufLimit;
                readsPerRod++;
            }

        }

    }

    // This will write bogus data when increased dimensions
    // works but is unsafe, need new subcompositeblock(srcBounds, dstBounds) code
    // when increased dimensons
    // TODO: move pack vs unpack support from datatypes
    @Override
    void subBasicBlock(BasicBlock dstBlock, ISBounds dstBounds, ISBounds inputSrcBounds, FieldIDMapper mp) {


        // This needs to get fixed up to account for the modeOrigin
        // to configure the srcBounds to be mapped to
        ISBounds srcBounds = inputSrcBounds.copy().makeRelativeTo(bounds.lower);

        // these variables are used only for the datablock
        int[] intData = null;
        float[] floatData = null;
        double[] doubleData = null;
        short[] shortData = null;
        byte[] byteData = null;

        int compositeNumFields = dstBlock.getRecordDescriptor().size();
        int numFields = mp.size();

        // Number of records in one rod, i.e. the extent of srcBounds along the least significant
        // axis.
        int rodSize = srcBounds.getDimensions().getCoord(leastSignificantAxis);
        // Distance between consecutive records of a rod in the destination, in records; added once
        // per record read.
        long dataArrayStep = dstBlock.getAxisWeight(leastSignificantAxis);
        ISIterator iter = new ISIterator(srcBounds, axisOrdering, steps);
        // FIX: check src and dst volumes and dims - should be equal
        ISIDMapper boundsMapper = new ISIDMapper(srcBounds, dstBounds);

        int fieldPos = 0;
        int datumPos = 0;
        int datumByteSize = recordDesc.byteSize();

        int dataArrayOffset;
        int dataType = dstBlock.getStorageType();

        // The destination storage type picks the one array that is filled; types 1 to 4 and 11 all
        // go through a byte array.
        switch (dataType) {
            case 1:
            case 2:
            case 3:
            case 4:

                byteData = ((ByteValues) dstBlock.getValues()).getDataReference();
                break;
            case 5:
            case 6:
                shortData = ((ShortValues) dstBlock.getValues()).getDataReference();
                break;
            case 7:
                intData = ((IntValues) dstBlock.getValues()).getDataReference();
                break;
            case 8:
                floatData = ((FloatValues) dstBlock.getValues()).getDataReference();
                break;
            case 9:
                doubleData = ((DoubleValues) dstBlock.getValues()).getDataReference();
                break;
            case 11:
                byteData = ((MixedValues) dstBlock.getValues()).getDataReference();
                break;
            default:
                new InternalFaultError(1,
                        "Unknown or unsupported Storage Type.");
                break;
        }


        // Sets up readsPerRod, fullBufLimit and lastBufLimit for reading a rod,
        // possibly in several partial reads.
        allocateIOBuffer(rodSize, recordByteSize);

        try {
            int[] componentFields = mp.getComponentFields();
            int[] compositeFields = mp.getCompositeFields();
            for (iter.init(); iter.valid(); iter.next()) {

                long fileOffset = AxisOrdering.computeOffset(iter, axisWeights) * recordByteSize + iniOffset;

                // Set the iterCopy value to the value of iter for use in the indexspaceimpl
                iterCopy = new IntegerIndexSpaceID(iter);

                // Destination record index of the rod's first record, found by mapping the source
                // position into destination bounds.
                dataArrayOffset = dstBlock.computeOffset(boundsMapper.toComposite(iterCopy));


                // Loop over the number of reads required to pull in a rod of data
                // which is determined in 'allocateIOBuffer.'
                for (int b = 0; b < readsPerRod; b++) {

                    if (fileOffset != raFile.getFilePointer()) {

                        // reposition the stream
                        raFile.seek(fileOffset);
                    }

                    // Reset the buffers position and limit
                    getBuffer().clear();
                    // FIX: partialRead reading in bytes, so need to mark datum pos in buffer and advance
                    // the datum offset when using multi reads (partialReads) for size > buffer
                    if (b < (readsPerRod - 1)) {
                        // read in a partial rod
                        getBuffer().limit(fullBufLimit);
                    }
                    else {
                        // read in what is left for the rod read
                        getBuffer().limit(lastBufLimit);
                    }

                    int bytesRead = fChannel.read(getBuffer());
                    readCounter++;
                    readLength += bytesRead;
                    fileOffset += fullBufLimit;

                    // Read the current rod into the data block
                    fieldPos = 0;
                    datumPos = 0;
                    int recsThisRead = (b < (readsPerRod - 1)) ? fullBufLimit / recordByteSize
                            : rodSize - b * (fullBufLimit / recordByteSize);
                    for (int i = 0; i < recsThisRead; i++) {

                        // Loop over all the fields in the tile of the dataBlock
                        for (int j = 0; j < numFields; j++) {
                            // Absolute gets at datumPos + fieldPos leave the buffer position
                            // alone, so the component fields can be read in any order and may skip
                            // fields.
                            fieldPos = recordDesc.byteOffset(componentFields[j]);
                            int type = recordDesc.getStorageType(componentFields[j]);

                            // If the current element is part of the compositeFields of the
                            // data array then copy it into that array
                            int offset = (dataArrayOffset * compositeNumFields) + compositeFields[j];

                            // The source field's storage type selects the array, so it has to
                            // match the array chosen from the destination type above; every other
                            // array reference is still null.
                            switch (type) {
                                case 2:
                                case 3:
                                case 4:
                                    byteData[offset] = getBuffer().get(datumPos + fieldPos);
                                    break;
                                case 5:
                                    shortData[offset] = getBuffer().getShort(datumPos + fieldPos);
                                    break;
                                case 7:
                                    intData[offset] = getBuffer().getInt(datumPos + fieldPos);
                                    break;
                                case 8:
                                    floatData[offset] = getBuffer().getFloat(datumPos + fieldPos);
                                    break;
                                case 9:
                                    doubleData[offset] = getBuffer().getDouble(datumPos + fieldPos);
                                    break;
                                case 11:
                                    new InternalFaultError(1,
                                            "Records are not yet implemented.");
                                    break;
                                default:
                                    new InternalFaultError(1,
                                            "Unknown Storage Type.");
                                    break;
                            }
                        }
                        // Moves to the next record in the buffer and to the next destination
                        // record along the rod.
                        datumPos += datumByteSize;
                        dataArrayOffset += dataArrayStep;

                    }
                }
            }
        }
        catch (IOException e) {
            new FileError(1,
                    "IO Exception in BinaryFileDataSource.subblock(DataBlock, ISBounds, ISBounds,FieldIDMapper)::" + e);
        }
    }

    // This will write bogus data when increased dimensions
    // works but is unsafe, need new subcompositeblock(srcBounds, dstBounds) code
    // when increased dimensons
    // TODO: move pack vs unpack support from datatypes
    @Override
    void subCompositeBlock(CompositeBlock dstBlock, ISBounds dstBounds, ISBounds inputSrcBounds, FieldIDMapper mp) {


        // This needs to get fixed up to account for the modeOrigin
        // to configure the srcBounds to be mapped to
        ISBounds srcBounds = inputSrcBounds.copy().makeRelativeTo(bounds.lower);
        int rodSize = srcBounds.getDimensions().getCoord(leastSignificantAxis);
        int datumArrayStep = (int) dstBlock.getAxisWeight(leastSignificantAxis);
        ISIterator iter = new ISIterator(srcBounds, axisOrdering, steps);

        // mapper from ISBounds to CompositeDataBlock
        // FIX: check src and dst volumes and dims - should be equal
        // FIX: is relative semantics ignored???
        ISIDMapper boundsMapper = new ISIDMapper(srcBounds, dstBounds);


        // Sets up readsPerRod, fullBufLimit and lastBufLimit for reading a rod,
        // possibly in several partial reads.
        allocateIOBuffer(rodSize, recordByteSize);

        try {
            iter.init();
            while (iter.valid()) {

                // Set the iterCopy value to the value of iter for use in the indexspaceimpl
                iterCopy.assign(iter);

                long fileOffset = (AxisOrdering.computeOffset(iter, axisWeights)) * (recordByteSize)
                        + iniOffset;

                int datumArrayOffset = dstBlock.computeOffset(boundsMapper.toComposite(iterCopy));

                if (fileOffset != raFile.getFilePointer()) {

                    // reposition the stream
                    raFile.seek(fileOffset);
                }

                // Reset the buffers position and limit
                // FIX: partialRead reading in bytes, so need to mark datum pos in buffer and advance
                // the datum offset when using multi reads (partialReads) for size > buffer
                int bufUnitSize = fullBufLimit / recordByteSize;
                for (int b = 0; b < readsPerRod; b++) {

                    getBuffer().clear();
                    if (b < (readsPerRod - 1)) {
                        // read in a partial rod
                        getBuffer().limit(fullBufLimit);
                    }
                    else {
                        // read in what is left for the rod read
                        getBuffer().limit(lastBufLimit);
                        bufUnitSize = lastBufLimit / recordByteSize;
                    }
                    fChannel.read(getBuffer());

                    // setrod is given the number of whole records in this read (83 for a 996-byte
                    // read of 12-byte records, 17 for the last 204 bytes), plus the destination
                    // start and the step along the rod.
                    dstBlock.setrod(getBuffer(), bufUnitSize,
                            (int) datumArrayOffset, (int) datumArrayStep,
                            mp, recordDesc);
                    datumArrayOffset += bufUnitSize * datumArrayStep;

                }

                // increment the iterator
                iter.next();
            }
        }
        catch (IOException e) {
            new FileError(1,
                    "IO Exception in BinaryFileDataSource.subblock(DataBlock, ISBounds, ISBounds,FieldIDMapper)::" + e);
        }
    }

    // This will write bogus data when increased dimensions
    // works but is unsafe, need new subcompositeblock(srcBounds, dstBounds) code
    // when increased dimensons
    // TODO: move pack vs unpack support from datatypes
    @Override
    void subBasicBlock(BasicBlock dstBlock, ISBounds dstBounds, ISBounds inputSrcBounds, RecordSpec recSpec) {
        subBasicBlock(dstBlock, dstBounds, inputSrcBounds, new FieldIDMapper(recSpec));
    }

    // This will write bogus data when increased dimensions
    // works but is unsafe, need new subcompositeblock(srcBounds, dstBounds) code
    // when increased dimensons
    // TODO: move pack vs unpack support from datatypes
    @Override
    void subCompositeBlock(CompositeBlock dstBlock, ISBounds dstBounds, ISBounds inputSrcBounds, RecordSpec recSpec) {
        subCompositeBlock(dstBlock, dstBounds, inputSrcBounds, new FieldIDMapper(recSpec));
    }

    // Copies the raw bytes of the requested bounds into a byte array,
    // for serving data from this source.

    public void old_server_subblock(byte[] subSet, ISBounds inputSrcBounds, int bytesOffset) {

        ISBounds srcBounds = inputSrcBounds.copy().makeRelativeTo(bounds.lower);
        ISIterator iter = new ISIterator(srcBounds, axisOrdering, steps);
        // Output is written starting at bytesOffset in subSet.
        int dstIndex = bytesOffset;
        // data is in Point order

        int rodSize = srcBounds.getDimensions().getCoord(leastSignificantAxis);
        int rodByteSize = rodSize * recordByteSize;
        allocateIOBuffer(rodSize, recordByteSize);


        try {
            iter.init();
            while (iter.valid()) {
                long fileOffset = AxisOrdering.computeOffset(iter, axisWeights) * recordByteSize + iniOffset;
                if (fileOffset != raFile.getFilePointer()) {
                    // reposition the stream
                    raFile.seek(fileOffset);
                }
                // Reset the buffers position and limit
                // FIX: partialRead reading in bytes, so need to mark datum pos in buffer and advance
                // the datum offset when using multi reads (partialReads) for size > buffer
                int bufSize = fullBufLimit;
                for (int b = 0; b < readsPerRod; b++) {
                    getBuffer().clear();
                    if (b < (readsPerRod - 1)) {
                        // read in a partial rod
                        getBuffer().limit(fullBufLimit);
                    }
                    else {
                        // read in what is left for the rod read
                        getBuffer().limit(lastBufLimit);
                        bufSize = lastBufLimit;
                    }

                    fChannel.read(getBuffer());

                    // The read leaves the position at the end of the data; rewinding to 0 makes
                    // the copy start at the first byte read.
                    getBuffer().rewind();
                    // Copies the bytes of this read.
                    getBuffer().get(subSet, dstIndex, bufSize);
                    dstIndex += bufSize;
                }
                iter.next();
            }
        }
        catch (IOException e) {
            new FileError(1,
                    "IO Exception::" + e);
        }


    }

    public void server_subblock(byte[] bytes, ISBounds inputSrcBounds, int bytesoffset) {
        // Uses a read buffer that is not necessarily a fillshape of the
        // output subBlock, so the output may be read in portions.


//	This needs to get fixed up to account for the pointOrigin
        // to configure the srcBounds to be mapped to

        ISBounds srcBounds = inputSrcBounds.copy().makeRelativeTo(bounds.lower);
        int dataArrayOffset = bytesoffset;
        int numFields = recordDesc.getNumAttributes();

        int rodSize = srcBounds.getDimensions().getCoord(leastSignificantAxis);

        // When the requested bounds do not fit, rodSize is cut to the number of whole records the
        // buffer holds, e.g. a 4096-byte buffer with 12-byte records gives 341.
        if (!allocateBuffer(srcBounds)) {
            // This will have to work a little differently when multireads (partialReads)
            // are necessary
            // To handle using the buffer for multi reads, the data will have to be read
            // and written to the buffer using at a marked datumPos
            System.err.println("POBFDS.psubblock: buffer too small -- unpredictable results");
            rodSize = getBuffer().capacity() / recordByteSize;
        }

        // The bytes of one rod, e.g. 50 records of 12 bytes give 600; this count is used as the
        // length of every per-rod copy below.
        int rodElementSize = rodSize * recordByteSize;

        // An important assumption is made here that rows are maintained when
        // iterating over the buffer for fillShape and partial (linear or multi-dim)-fill
        // so we get the huge performance win of reading in data without reordering
        // to get 1 rod at a time or even 1 element at a time
        // FIX: Consider case when fieldDescriptor not same fields, etc as MD
        // FIX: consider case when FD has different byte order as MD
        // FIX: enforce fillshapes FokkerPlanck!
        ISBoundsIterator bufBndsIter = new ISBoundsIterator(srcBounds, bufferBounds, axisOrdering);
        ISIterator inBufIter = new ISIterator(bounds, axisOrdering, steps);
        // FIX: volume() earlier check => volume() can be big
        int fullBufDataByteSize = recordByteSize * bufBndsIter.volume();
        try {
            bufBndsIter.init();
            while (bufBndsIter.valid()) {
                /*
              * Determine a file location and read in a bufferload
                 */
                long datumOffset =
                        (AxisOrdering.computeOffset(bufBndsIter.getLower(), axisWeights));
                long fileOffset = datumOffset * (recordByteSize) + iniOffset;
                if (fileOffset != raFile.getFilePointer()) {
                    raFile.seek(fileOffset);
                }

                getBuffer().clear();

                // Full-shape pieces all have the same byte size, computed once; edge pieces are
                // smaller and use their own volume.
                if (bufBndsIter.isFullShape()) {
                    getBuffer().limit(fullBufDataByteSize);
                }
                else {
                    getBuffer().limit(bufBndsIter.volume() * recordByteSize);
                }

                int bytesRead = fChannel.read(getBuffer());
                // FileChannel.read returns -1 at end of file and 0 when nothing was transferred;
                // both are reported here.
                if (bytesRead <= 0) new SDBError(2,
                        "PointOrderBFDS.server_sublock: " + bytesRead + " bytes read on fChannel.read.");
                readCounter++;
                readLength += bytesRead;

                /*
                 * When forming input iterator of the buffer to array transfer in
                 * sublock we must set the bounds of the inputIter to bufBndsIter's
                 * bounds but maintain the steps of the whole array. If the step
                 * to traverse the buffer do not match the array there will be
                 * troubles. If a fullShape, then this should be identical anyway.
                 */
                /*
                * Iterate over the rods, skip forward in buffer and do the transfer
                 * to byte array
                 */
                inBufIter.setBounds(bufBndsIter);
                inBufIter.init();

                while (inBufIter.valid()) {
                    // compute new offset
                    long rodFileOffset = AxisOrdering.computeOffset(inBufIter, axisWeights) * recordByteSize + iniOffset;
                    // Converts the rod's file offset into a position inside the bufferload just
                    // read, e.g. rod at byte 1264 and bufferload at byte 1000 gives position 264;
                    // the int cast relies on the difference fitting inside the buffer.
                    int bufferPosition = (int) (rodFileOffset - fileOffset);
                    getBuffer().position(bufferPosition);
                    getBuffer().get(bytes, dataArrayOffset, rodElementSize);

                    dataArrayOffset += rodElementSize;
                    inBufIter.next();
                }
                bufBndsIter.next();
            }
        }
        catch (IOException e) {
            new FileError(1,
                    "IO Exception in PointOrderBFDS.psubblock(DataBlock, ISBounds, ISBounds)::" + e);
        }

    }

    /**
     * Output always starts at offset 0 of subSet.
     */
    protected void rsubblock(byte[] subSet, ISBounds inputSrcBounds) {
        // Dispatches to the general server_subblock method.

        server_subblock(subSet, inputSrcBounds, 0);
    }


    /**
     * psubblock(BasicBlock, ISBounds, ISBounds) using the partial rod fill w/o repacking
     * implementation.
     * FIX: This needs the memoryDescription/blob layout know to map the reads into the blob.
     */
    @Override
    protected void subBasicBlock(BasicBlock dstBlock, ISBounds dstBounds, ISBounds inputSrcBounds) {

        // The rod copies below need the block's rods contiguous, as in the file; any other block
        // ordering goes through the per-record path.
        if (dstBlock.getAxisWeight(leastSignificantAxis) != 1) {
            subBasicBlock(dstBlock, dstBounds, inputSrcBounds, new FieldIDMapper(getNumAttributes()));
            return;
        }

        //	This needs to get fixed up to account for the pointOrigin
        // to configure the srcBounds to be mapped to
        ISBounds srcBounds = inputSrcBounds.copy().makeRelativeTo(bounds.lower);

        int dataType = dstBlock.getStorageType();

        // these variables are only used for the datablock
        int[] intData = null;
        float[] floatData = null;
        double[] doubleData = null;
        short[] shortData = null;
        byte[] byteData = null;

        int numFields = recordDesc.getNumAttributes();

        int rodSize = srcBounds.getDimensions().getCoord(leastSignificantAxis);

        if (!allocateBuffer(srcBounds)) {
            // This will have to work a little differently when multireads (partialReads)
            // are necessary
            // To handle using the buffer for multi reads, the data will have to be read
            // and written to the buffer using at a marked datumPos
            System.err.println("POBFDS.psubblock: buffer too small -- unpredictable results");
            rodSize = getBuffer().capacity() / recordByteSize;
        }

        int rodElementSize = rodSize * numFields;

        int fullBufDataByteSize;
        FloatBuffer floatBuffer = null;
        ShortBuffer shortBuffer = null;
        IntBuffer intBuffer = null;
        DoubleBuffer doubleBuffer = null;

        // FIX: check src and dst volumes and dims - should be equal
        // FIX: is relative semantics ignored???
        ISIDMapper boundsMapper = new ISIDMapper(srcBounds, dstBounds.copyToOrigin());


        switch (dataType) {
            case 1:
            case 2:
            case 3:
            case 4:
                byteData = ((ByteValues) dstBlock.getValues()).getDataReference();
                break;
            case 5:
            case 6:
                // The typed views are made once, before any read, and share content with the byte
                // buffer, so later reads show through them; each view keeps the byte order the
                // buffer has when the view is made, and keeps its own position and limit.
                shortBuffer = getBuffer().asShortBuffer();
                shortData = ((ShortValues) dstBlock.getValues()).getDataReference();
                break;
            case 7:
                intBuffer = getBuffer().asIntBuffer();
                intData = ((IntValues) dstBlock.getValues()).getDataReference();
                break;
            case 8:
                floatBuffer = getBuffer().asFloatBuffer();
                floatData = ((FloatValues) dstBlock.getValues()).getDataReference();
                break;
            case 9:
                doubleBuffer = getBuffer().asDoubleBuffer();
                doubleData = ((DoubleValues) dstBlock.getValues()).getDataReference();
                break;
            case 11:
                byteData = ((MixedValues) dstBlock.getValues()).getDataReference();
                break;
            default:
                new InternalFaultError(0,
                        "Unknown storage type in PointOrderBFDS.pssublock()");
                break;
        }

        // An important assumption is made here that rows are maintained when
        // iterating over the buffer for fillShape and partial (linear or multi-dim)-fill
        // so we get the huge performance win of reading in data without reordering
        // to get 1 rod at a time or even 1 element at a time
        // FIX: Consider case when fieldDescriptor not same fields, etc as MD
        // FIX: consider case when FD has different byte order as MD
        // FIX: enforce fillshapes FokkerPlanck!
        ISBoundsIterator bufBndsIter = new ISBoundsIterator(srcBounds, bufferBounds, axisOrdering);
        ISIterator inBufIter = new ISIterator(bounds, axisOrdering, steps);
        // FIX: volume() earlier check => volume() can be big
        fullBufDataByteSize = recordByteSize * bufBndsIter.volume();
        try {
            bufBndsIter.init();
            while (bufBndsIter.valid()) {
                /*
              * Determine a file location and read in a bufferload
                 */
                long datumOffset =
                        (AxisOrdering.computeOffset(bufBndsIter.getLower(), axisWeights));
                long fileOffset = datumOffset * (recordByteSize) + iniOffset;
                if (fileOffset != raFile.getFilePointer()) {
                    raFile.seek(fileOffset);
                }

                getBuffer().clear();
                if (bufBndsIter.isFullShape()) {
                    getBuffer().limit(fullBufDataByteSize);
                }
                else {
                    getBuffer().limit(bufBndsIter.volume() * recordByteSize);
                }

                int bytesRead = fChannel.read(getBuffer());
                if (bytesRead <= 0) new SDBError(2,
                        "PointOrderBFDS.psubblock: " + bytesRead + " bytes read on fChannel.read.");
                readCounter++;
                readLength += bytesRead;

                /*
                 * When forming input iterator of the buffer to array transfer in
                 * sublock we must set the bounds of the inputIter to bufBndsIter's
                 * bounds but maintain the steps of the whole array. If the step
                 * to traverse the buffer do not match the array there will be
                 * troubles. If a fullShape, then this should be identical anyway.
                 */
                /*
                * Iterate over the rods, skip forward in buffer and do the transfer
                 * to the data array
                 */
                inBufIter.setBounds(bufBndsIter);
                inBufIter.init();

                while (inBufIter.valid()) {
                    // compute new offset
                    long rodFileOffset = AxisOrdering.computeOffset(inBufIter, axisWeights)
                            * recordByteSize + iniOffset;
                    int bufferPosition = (int) (rodFileOffset - fileOffset);
                    getBuffer().position(bufferPosition);

                    // computeOffset counts destination records; multiplying by numAttributes turns
                    // that into an element index in the flat interleaved array.
                    int dataArrayOffset = numAttributes * dstBlock.computeOffset(boundsMapper.toComposite(inBufIter));

                    switch (dataType) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            // The byte copy is done only when the whole rod fits in the
                            // destination array.
                            if ((dataArrayOffset + rodElementSize) <= byteData.length) {
                                getBuffer().get(byteData, dataArrayOffset, rodElementSize);
                            }
                            else {
                                new SDBError(2,
                                        "ERROR in psubblock: data array exceeded on copy from buffer");
                            }
                            break;

                        case 5:
                        case 6:
                            // The view buffers count elements, not bytes, so the byte position is
                            // divided by the element size, e.g. byte 264 is short 132, float 66,
                            // or double 33.
                            shortBuffer.position(bufferPosition / 2);
                            shortBuffer.get(shortData, dataArrayOffset, rodElementSize);
                            break;

                        case 7:
                            intBuffer.position(bufferPosition / 4);
                            intBuffer.get(intData, dataArrayOffset, rodElementSize);
                            break;

                        case 8:
                            floatBuffer.position(bufferPosition / 4);
                            floatBuffer.get(floatData, dataArrayOffset, rodElementSize);
                            break;

                        case 9:
                            doubleBuffer.position(bufferPosition / 8);
                            doubleBuffer.get(doubleData, dataArrayOffset, rodElementSize);
                            break;
                        default:
                            new InternalFaultError(0,
                                    "Unimplemented storage type in PointOrderBFDS.pssublock()");
                            break;
                    }
                    inBufIter.next();
                }
                bufBndsIter.next();
            }
        }
        catch (IOException e) {
            new FileError(1,
                    "IO Exception in PointOrderBFDS.psubblock(DataBlock, ISBounds, ISBounds)::" + e);
        }
    }

    /**
     * psubblock(CompositeBlock, ISBounds, ISBounds), delegating with a
     * RecordSpec covering all attributes.
     */
    @Override
    void subCompositeBlock(CompositeBlock dstBlock, ISBounds dstBounds, ISBounds inputSrcBounds) {

        subCompositeBlock(dstBlock, dstBounds, inputSrcBounds, new RecordSpec(getNumAttributes()));
    }


    @Override
    public String toString() {
        StringBuffer result = new StringBuffer("PointOrderBinaryFileDataSource:" +
                "\n");
        result.append("readsPerRod =");
        result.append(readsPerRod);
        result.append("\n");
        result.append("fullBufLimit =");
        result.append(fullBufLimit);
        result.append("\n");
        result.append("lastBufLimit =");
        result.append(lastBufLimit);
        result.append("\n");
        result.append(super.toString());
        return new String(result);
    }

    @Override
    public boolean equals(Object o) {

        // equal if is same class && equal endian && equal super class.
        if (o instanceof PointOrderBFDS) {
            PointOrderBFDS d = (PointOrderBFDS) o;
            // Two sources are equal only when they are both PointOrderBFDS instances with the same
            // byte order and the superclass also reports them equal.
            return (this.endian.equals(d.endian) && super.equals(d));
        }
        else
            return false;
    }

    @Override
    public int hashCode() {
        // Any hash-based collection that hashes this object gets UnsupportedOperationException.
        throw new UnsupportedOperationException("Not ye" +
                "t implemented");
    }


}
