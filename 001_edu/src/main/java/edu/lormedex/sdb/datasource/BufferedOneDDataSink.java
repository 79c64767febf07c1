package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.InternalFaultError;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.common.SDBError;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * implementation of a data sink that buffers writes
 */
public class BufferedOneDDataSink extends OneDDataSink {
    protected byte[] bytes;
    protected ByteBuffer buffer;
    protected int byteArrayLength;

    public BufferedOneDDataSink (String filename,
                                 RecordDescriptor rd,
                                 int bufferSize) {
        super(filename, rd);
        // Rounded down to whole records, e.g. bufferSize 100 with datumSize 12 gives 96. The
        // buffer therefore fills exactly at a record boundary, provided datumSize is the byte
        // total of one record's fields. bufferSize below datumSize gives a zero-length buffer.
        byteArrayLength = (bufferSize / datumSize) * datumSize;
    }

    /**
     * Superclass setup runs, then the file is closed again. From then on it is held open only
     * inside writeBuffer.
     */
    public void activate() {
        // activate with super class
        super.activate();

        // close the file again in super class
        super.deactivate();
        bytes = new byte[byteArrayLength];
        buffer = ByteBuffer.wrap(bytes);
    }

    /**
     * Pending bytes are flushed before the buffer is dropped. write() after this finds a null
     * buffer.
     */
    public void deactivate() {
        // write the buffer contents to file
        writeBuffer();
        // kill the byte buffer and arrays
        bytes = null;
        buffer = null;
    }

    public void write(Datum d, IndexSpaceID id) {
        new SDBError(0, "This form of write() is not supported by BufferedOneDDataSink.");
    }

    public void write(Datum d) {
        // The buffer is flushed only when completely full, before the next record is added.
        if (!(buffer.hasRemaining())) {
            writeBuffer();
        }
        
        int n = numFields;
        int storageType;
        float value;
        for (int i = 0; i < n; i++) {
            storageType = recordDescriptor.getAttribute(i).getStorageType();
            // Bytes and shorts pass through float; ints and doubles are read at full precision.
            value = d.getFloat(i);
            // here we can write to the byte buffer directly
            switch (storageType) {
            // Codes 2, 5, 7, 8 and 9 write 1, 2, 4, 4 and 8 bytes respectively.
            case 2:
                buffer.put((byte) ((int) value));
                break;
            case 5:
                buffer.putShort((short) ((int) value));
                break;
            case 7:
                buffer.putInt(d.getInt(i));
                break;
            case 8:
                buffer.putFloat(value);
                break;
            case 9:
                buffer.putDouble(d.getDouble(i));
                break;
            default:
                new InternalFaultError(0, "Unsupported storage type code in BufferedOneDDataSink.write(Datum):"+storageType);
            }
        }
    }

    /**
     * buffer wraps bytes, so the puts land in the array written here. Only the filled prefix is
     * written, and currentOffset advances by that length so the next flush appends.
     */
    protected void writeBuffer() {
        try {
            int position = buffer.position();
            if (position != 0) {
                // write bytes up to "position"
                open();
                try {
                    raFile.seek(currentOffset);
                    raFile.write(bytes, 0, position);
                } finally {
                    close();
                }
                buffer.clear();
                currentOffset += position;
            }
        } catch (IOException e) {
            new FileError(1, "IO Error in writeBuffer().");
        }
    }
}
