/*
 * Writes data records to a binary file as 4-byte floats and, on close, writes an FDL descriptor
 * beside it. The constructor stores the file name in the descriptor and opens the stream, so
 * writes come after construction and before close; the descriptor's byte order decides whether
 * each float's bytes are reversed.
 */
package error;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.datasource.DataCollection;
import edu.lormedex.sdb.datasource.FDLDescriptor;
import edu.lormedex.sdb.datasource.ISBounds;
import edu.lormedex.sdb.datasource.ISIterator;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/*
 * Write a dataset to disk, optionally along with its FDL file.
 * All values are written as floats.
 */
public class DataSetWriter {
    protected String filename;
    protected FDLDescriptor fd;
    private FileOutputStream dataOut;
    private XFDLWriter fdlOut;
    private boolean FDLEnabled = true;
    
    /**
     * This leaves filename, fd and both writers unset; a subclass must assign filename and fd and
     * then call openForWriting before any write.
     */
    protected DataSetWriter() {};
    
    public DataSetWriter(String name, FDLDescriptor fdlDesc) throws FileNotFoundException {
        filename = name;
        fd = fdlDesc;
        openForWriting();
    }
    
    protected void openForWriting() throws FileNotFoundException {
        fd.setDataFileURL(filename);
        dataOut = new FileOutputStream(filename);
        fdlOut = new XFDLWriter();
    }
    
    public void write(Datum d) throws IOException {
        int atts = d.getNumAttributes();
        for (int i = 0; i < atts; i++) {
            float value = d.getFloat(i);
            write(value);
        }
    }
    
    public void write(float f) throws IOException {
       write(floatToBytes(f));
    }
    
    public void write(byte[] inBytes) throws IOException {
        byte[] outBytes = inBytes;
        // floatToBytes puts the high byte first, so little-endian output reverses the array: b0 b1
        // b2 b3 becomes b3 b2 b1 b0.
        if (!(fd.isBigEndian())) {
            // fix the byte ordering for writing
            outBytes = new byte[inBytes.length];
            int i = 0;
            int j = inBytes.length - 1;
            for (; i < inBytes.length; i++, j--) {
                outBytes[j] = inBytes[i];
            }
            dataOut.write(outBytes);
        } else {
            dataOut.write(outBytes);
        }
    }
    
    public void write(DataCollection inData) throws IOException {
        write(inData, inData.getBounds());
    }
    
    public void write(DataCollection inData, ISBounds bounds) throws IOException {
        try {
            // The check runs only with assertions enabled; on failure both bounds are printed and
            // the process exits.
            assert (inData.getBounds().contains(bounds));
        } catch (AssertionError a) {
            System.err.println(inData.getBounds().toString());
            System.err.println(bounds.toString());
            a.printStackTrace();
            System.exit(1);
        }
        ISIterator iter = new ISIterator(bounds);
        Datum dat = inData.createDatum();
        while (iter.valid()) {
            inData.datum(dat, iter);
            // A float differs from itself only when it is NaN, so with assertions on this stops
            // before a NaN is written.
            assert (dat.getFloat(0) ==  dat.getFloat(0));
            write(dat);
            iter.next();
        }
    }
    
    public void close() throws IOException {
        dataOut.close();
        if (FDLEnabled) {
            // The descriptor is named after the data file plus .fdl and is written after the data
            // stream closes, unless suppressFDL(true) was called.
            fdlOut.setOutputFile(filename + ".fdl");
            fdlOut.writeFDL(fd);
            fdlOut.close();
        }
    }
    
    public void suppressFDL(boolean b) {
        FDLEnabled = !b;
    }
    
    private byte[] floatToBytes(float f) {
        int i = Float.floatToIntBits(f);
        byte[] array = new byte[4];
        // Each mask clears the bits below the shift, giving bits 31-24, 23-16, 15-8 and 7-0 in
        // turn.
        array[0] = (byte)((i & ~((1 << 24) - 1)) >> 24);
        array[1] = (byte)((i & ~((1 << 16) - 1)) >> 16);
        array[2] = (byte)((i & ~((1 << 8) - 1))  >> 8);
        array[3] = (byte)((i & ~((1 << 0) - 1))  >> 0);
        return array;
    }
}
