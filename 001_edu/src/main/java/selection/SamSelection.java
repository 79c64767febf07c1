/*
 * Splits one volume, read through the FDL file named in the first argument, into the number of
 * reduced-resolution copies given in the second, each with its own raw data file and FDL
 * descriptor. The volume is walked one slice at a time along its third axis. Resolution j takes
 * only slices whose index is a multiple of 2^j and writes every point that an ISIterator with skip
 * {j, j, 1} visits in that slice. After all data files are closed, each descriptor is built from a
 * clone of the source descriptor with its bounds divided by 2^(k+1) and its data file pointed at
 * the matching output.
 */
package selection;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.datasource.BasicBlock;
import edu.lormedex.sdb.datasource.DataBlock;
import edu.lormedex.sdb.datasource.DataSource;
import edu.lormedex.sdb.datasource.FDLDescriptor;
import edu.lormedex.sdb.datasource.ISBounds;
import edu.lormedex.sdb.datasource.ISBoundsIterator;
import edu.lormedex.sdb.datasource.ISIterator;

import java.io.FileOutputStream;

public class SamSelection {
    public static void printUsage() {
        System.err.println("java SamSelection [fdl file for src] [num of res]");
        System.err.println("(need both granite.jar and . in classpath)");
    }

    public static void main(String[] args) {
        DataSource ds = null;
        FDLDescriptor fdl = null;
        String fileName = null;
        int numOfRes = 0;

        // Both arguments are required; Integer.parseInt throws NumberFormatException if the second
        // is not an integer.
        if (args.length > 1) {
            fileName = args[0];
            numOfRes = Integer.parseInt(args[1]);
        } else {
            System.err.println("Missing Arguments!");
            printUsage();
            System.exit(1);
        }

        fdl = FDLDescriptor.create(fileName);
        // The data source must be activated before getBounds and datum are used below.
        ds = openDataSource("thing", fdl);
        ds.activate();

        String[] outFileNames = new String[numOfRes];
        String[] outFDLNames = new String[numOfRes];
        FileOutputStream[] outFile = new FileOutputStream[numOfRes];
        // Output names keep the input path minus its last extension, so "data/vol.fdl" with two
        // resolutions yields "data/vol-1.dtd", "data/vol-1.fdl", "data/vol-2.dtd" and
        // "data/vol-2.fdl".
        int extIndex = fileName.lastIndexOf('.');
        String outFileName = extIndex < 0 ? fileName : fileName.substring(0, extIndex);

        /* Setting up data files */
        for (int i = 1; i <= numOfRes; i++) {
            try {
                outFDLNames[i - 1] = outFileName + "-" + i + ".fdl";
                outFileNames[i - 1] = outFileName + "-" + i + ".dtd";
                outFile[i - 1] = new FileOutputStream(outFileNames[i - 1]);

            } catch (Exception e) {
                System.err.println("Cannot open output file.");
                System.exit(1);
            }
        }

        ISBounds bounds = ds.getBounds();
        // The shape takes the full extent of axes 0 and 1 and one cell of axis 2, so sliceIter
        // yields one 2D slice per index along axis 2.
        int shape[] = {bounds.getDimension(0), bounds.getDimension(1), 1};
        ISBoundsIterator sliceIter = new ISBoundsIterator(ds.getBounds(), shape);
        Datum dat = ds.createDatum();

        // With numOfRes 3 the buffer holds 2^3 + 1 = 9 entries, while sliceNum cycles through
        // 0..7.
        int sliceBufferSize = (int) Math.pow(2, numOfRes) + 1;
        DataBlock[] sliceBuffer = new DataBlock[sliceBufferSize];

        int i = 0;
        while (sliceIter.valid()) {
            ISBounds slice = sliceIter.copyBounds();
            DataBlock sliceData = new BasicBlock(slice, ds.getRecordDescriptor());
            int sliceNum = i % (int) Math.pow(2, numOfRes);

            // At each wrap of the cycle after the first, such as i = 8 with numOfRes 3, the new
            // slice is also stored at index numOfRes - 1.
            if (sliceNum == 0 && i != 0) {
                sliceBuffer[numOfRes - 1] = sliceData;
            }

            sliceBuffer[sliceNum] = sliceData;

            for (int j = 1; j <= numOfRes; j++) {
                // A slice goes to resolution j only when i is a multiple of 2^j; with numOfRes 2,
                // slice 0 goes to both files, slice 2 only to file 1 and slice 4 to both again.
                if (i % (int) Math.pow(2, j) == 0) {
                    int skip[] = {j, j, 1};
                    ISIterator iter = new ISIterator(slice, skip);

                    while (iter.valid()) {
                        try {
                            // ds.datum fills the shared dat at the iterator's position, and its
                            // bytes are appended in iteration order, so the file is a raw stream
                            // with no header.
                            ds.datum(dat, iter);
                            outFile[j - 1].write(dat.getBytes());
                        } catch (Exception e) {
                            System.err.println("Error in writing resolution " + j);
                            System.exit(1);
                        }

                        iter.next();
                    }
                }
            }

            sliceIter.next();
            i++;
        }

        // A close failure is only reported, and descriptor writing still goes ahead.
        try {
            for (int k = 0; k < numOfRes; k++) {
                outFile[k].close();
            }
        } catch (Exception e) {
            System.err.println("unable to close file");
        }

        try {
            for (int k = 0; k < numOfRes; k++) {
                FDLDescriptor fd = (FDLDescriptor) fdl.clone();
                XFDLWriter xfdlWriter = new XFDLWriter();

                // Level k + 1 divides each axis by 2^(k+1), so file 1 is halved and file 2
                // quartered on every axis, including the slice axis.
                fd.setBounds(shrinkByN(fd.getBounds(), (int) Math.pow(2, k + 1)));
                fd.setDataFileURL(outFileNames[k]);
                xfdlWriter.setOutputFile(outFDLNames[k]);
                xfdlWriter.writeFDL(fd);
                xfdlWriter.close();
            }
        } catch (Exception e) {
            System.err.println("Couldn't write FDL file.");
            System.exit(-1);
        }
    }

    /**
     * Any failure to create the source ends the process, so callers never receive null.
     */
    private static DataSource openDataSource(String dsName, FDLDescriptor fdlD) {
        DataSource ds = null;

        try {
            ds = DataSource.create(dsName, fdlD);
        } catch (Exception ex) {
            System.err.println("Open error: " + ex.getMessage());
            System.exit(-1);
        }
        return ds;
    }

    /**
     * Dimensions use integer division, so 101 cells shrunk by 4 gives 25; the result is a new
     * ISBounds built from the dimension array alone.
     */
    private static ISBounds shrinkByN(ISBounds b, int n) {
        int[] dims = b.getDimensionsArray();
        for (int i = 0; i < dims.length; i++)
            dims[i] = dims[i] / n;
        return new ISBounds(dims);
    }

}
