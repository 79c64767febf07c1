package error;

import edu.lormedex.sdb.datasource.FDLDescriptor;
import edu.lormedex.sdb.datasource.ISBounds;

import java.io.FileNotFoundException;

/**
 * Write a low-resolution version of a data set. There is only one output file created.
 * The name of the file is text contained in the URL of the data set, modified by adding
 * ".d" followed by the resolution.<br/>
 * The fdl is constructed using information from the original data set, with the
 * Bounds replaced by those of the low-resolution reduction.
 */

public class LowResDataSetWriter extends DataSetWriter
{
  private int resolution;

  /**
   * Create a LowResDataSetWriter.
   * @param res the resolution of the low-res data set
   * @param orig
   * @param lowSize
   * @throws java.io.FileNotFoundException
   */
  public LowResDataSetWriter(int res, FDLDescriptor orig, ISBounds lowSize) throws FileNotFoundException
    {
      // For a URL "vol.raw" and res 2 the output name is "vol.raw.d2".
      String name = new String(orig.getDataFileURL());
      name = name + ".d" + res;
      // Bounds and URL are changed on the clone, not on orig.
      fd = (FDLDescriptor)orig.clone();
      fd.setBounds(lowSize);
      fd.setDataFileURL(name);

      filename = name;
      openForWriting();
    }
}
