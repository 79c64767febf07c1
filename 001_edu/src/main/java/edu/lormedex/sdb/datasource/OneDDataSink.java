package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.InternalFaultError;
import edu.lormedex.sdb.common.RecordDescriptor;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A data sink that writes records of one RecordDescriptor to a binary file,
 * packed one after another in big-endian order (the layout PointOrderBFDS reads
 * for a one-dimensional source).
 */
public class OneDDataSink {
    protected String fileName;
    protected RecordDescriptor recordDescriptor;
    protected int numFields;
    /** bytes in one record */
    protected int datumSize;
    protected RandomAccessFile raFile;
    /** byte position of the next sequential write */
    protected long currentOffset;

    public OneDDataSink(String fileName, RecordDescriptor rd) {
        this.fileName = fileName;
        this.recordDescriptor = rd;
        numFields = rd.size();
        datumSize = rd.byteSize();
        currentOffset = 0;
    }

    /**
     * Creates the file, or empties an existing one, and opens it for writing.
     */
    public void activate() {
        try {
            open();
            raFile.setLength(0);
            currentOffset = 0;
        } catch (IOException e) {
            new FileError(1, "OneDDataSink: cannot create " + fileName + ": " + e);
        }
    }

    /**
     * Closes the file.
     */
    public void deactivate() {
        try {
            close();
        } catch (IOException e) {
            new FileError(1, "OneDDataSink: cannot close " + fileName + ": " + e);
        }
    }

    /** Opens the file for reading and writing, keeping its contents. */
    protected void open() throws IOException {
        raFile = new RandomAccessFile(fileName, "rw");
    }

    protected void close() throws IOException {
        if (raFile != null) raFile.close();
        raFile = null;
    }

    /**
     * Appends d after the last record written sequentially.
     */
    public void write(Datum d) {
        try {
            raFile.seek(currentOffset);
            writeFields(d);
            currentOffset += datumSize;
        } catch (IOException e) {
            new FileError(1, "OneDDataSink.write: " + e);
        }
    }

    /**
     * Writes d as record number id (the first coordinate of id).
     */
    public void write(Datum d, IndexSpaceID id) {
        try {
            raFile.seek((long) id.getCoord(0) * datumSize);
            writeFields(d);
        } catch (IOException e) {
            new FileError(1, "OneDDataSink.write: " + e);
        }
    }

    private void writeFields(Datum d) throws IOException {
        for (int i = 0; i < numFields; i++) {
            int storageType = recordDescriptor.getAttribute(i).getStorageType();
            switch (storageType) {
            case 2:
                raFile.writeByte(d.getByte(i));
                break;
            case 5:
                raFile.writeShort(d.getShort(i));
                break;
            case 7:
                raFile.writeInt(d.getInt(i));
                break;
            case 8:
                raFile.writeFloat(d.getFloat(i));
                break;
            case 9:
                raFile.writeDouble(d.getDouble(i));
                break;
            default:
                new InternalFaultError(0, "Unsupported storage type code in OneDDataSink.write(Datum):" + storageType);
            }
        }
    }
}
