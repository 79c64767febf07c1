package selection;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.datasource.DataCollection;
import edu.lormedex.sdb.datasource.FDLDescriptor;
import edu.lormedex.sdb.datasource.ISBounds;
import edu.lormedex.sdb.datasource.ISIterator;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * DataSetWriter
 *
 * One of the central purposes of datasets, is to store the multidimensional
 * data of a specified type, along with reference to its associated FDL. The
 * DataSetWriter writes data to a single physical file specified by a name along
 * with the associated fdl object.
 * <p>
 *
 */

public class DataSetWriter {

  /** Name of the file in the file system */
  private String filename;

  /** FDL associated with the file */
  private  FDLDescriptor fd;

  /** Data Stream for output */
  private FileOutputStream dataOut;

  /** FDL Stream for output */
  private XFDLWriter fdlOut;

  /** Enables output of FDL **/
  private boolean FDLEnabled;

  /**
   * DataSetWriter constructor
   *
   * Data Sets keep track of the associated FDL as well as actual data
   * residing on disk. This is the constructor for a new data set, given
   * a file name, and an fdl file reference.
   *
   * @param  name      of the file where the data is to reside
   * @param  fdlDesc   file descriptor associated with the file
   * @exception FileNotFoundException exception for file name problems
   */
  public DataSetWriter(String name, FDLDescriptor fdlDesc)
  throws FileNotFoundException {

    filename = name;
    fd = fdlDesc;
    // The data file is name + ".dtd". It is recorded in the FDL before opening, so the written
    // descriptor points at it.
    fd.setDataFileURL(filename + ".dtd");
    // This opens and truncates the file at once, which is the source of FileNotFoundException.
    dataOut = new FileOutputStream(filename + ".dtd");
    fdlOut = new XFDLWriter();
  }

  /**
   * write
   *
   * Writes multi-component data as an aggregate of single-component data.
   * If the FDL is big-endian, the data is written as is, otherwise the
   * bytes are reversed for each component.
   *
   * @param  d     data to be written
   * @exception    IOException an error has occurred during writing
   */
  public void write(Datum d)
  throws IOException {

    // Every attribute is written as a 4-byte float, whatever its declared type.
    int atts = d.getNumAttributes();

    for (int i = 0; i < atts; i ++) {

      float value = d.getFloat(i);
      write(value);

      }
    }

  /**
   * write
   *
   * Writes the bytes of a single float into the file, in the FDL's byte order.
   *
   * @param  f     float to be written
   * @exception    IOException an error has occurred during writing
   */
  public void write(float f)
  throws IOException {

    write(floatToBytes(f));
    }

  /**
   * write
   *
   * Writes the bytes of a single float into the file, in a given array.
   * If the FDL is big-endian, the data is written as is, otherwise the
   * bytes are reversed.
   *
   * @param  inBytes  array of bytes written
   * @exception IOException an error has occurred during writing
   */
  public void write(byte [] inBytes)
  throws IOException {

    byte [] outBytes = inBytes;

    // floatToBytes yields big-endian order, so only other byte orders need reversing. For example,
    // 1.0f is 3F 80 00 00 and becomes 00 00 80 3F.
    if (fd.isBigEndian()) { dataOut.write(outBytes); }

    else {
      outBytes = new byte[inBytes.length];

      for (int i = 0, j = inBytes.length - 1; i < inBytes.length; i ++, j --)
        { outBytes[j] = inBytes[i]; }
      dataOut.write(outBytes);
      }
    }

      /**
   * write
   *
   * Writes every datum of the collection within the given bounds.
   * Exits the program if writing fails.
   *
   * @param  inData  collection to read the data from
   * @param  bounds  region of the collection to write
   */
    public void write(DataCollection inData, ISBounds bounds){

        ISIterator iter = new ISIterator(bounds);

        Datum dat = inData.createDatum();

        while(iter.valid()){

            try
            {
                inData.datum(dat,iter);
                write(dat);
            }
            catch(Exception e)
            {
                System.err.println("Error in writing file " +filename);
                // Any failure while reading or writing a datum ends the whole program.
                System.exit(1);
            }
            iter.next();
        }

    }


  /**
   * Close
   *
   * Closes the data stream, and writes the FDL data.
   *
   * @exception IOException error writing the FDL
   */
  public void close()
  throws IOException {

    dataOut.close();
    // FDLEnabled starts false, so the FDL is written only after suppressFDL(false). It is written
    // after the data stream is closed.
    if (FDLEnabled) {
        fdlOut.setOutputFile(filename + ".fdl");
        fdlOut.writeFDL(fd);
        fdlOut.close();
    }
  }

    public void suppressFDL(boolean b)
    {
        FDLEnabled = !b;
    }

  /**
   * floatToBytes
   *
   * Decomposed a float into it's comprising bytes, in big-endian order.
   *
   * @param  f     float to be converted
   * @return       byte array of four elements
   */
  private byte [] floatToBytes(float f) {

    int i = Float.floatToIntBits(f);

    byte [] array = new byte[4];
    // The right shift sign-extends, but the byte cast keeps only the low 8 bits, so each element
    // is the intended byte.
    array[0] = (byte) ((i & 0xff000000) >> 24);
    array[1] = (byte) ((i & 0xff0000) >> 16);
    array[2] = (byte) ((i & 0xff00) >> 8);
    array[3] = (byte) ((i & 0xff) >> 0);
    return array;
    }
  }
