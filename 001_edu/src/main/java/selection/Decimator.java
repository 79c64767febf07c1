package selection;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.datasource.DataBlock;
import edu.lormedex.sdb.datasource.DataSource;
import edu.lormedex.sdb.datasource.FDLDescriptor;
import edu.lormedex.sdb.datasource.ISBounds;
import edu.lormedex.sdb.datasource.ISBoundsIterator;
import edu.lormedex.sdb.datasource.ISIterator;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds decimated copies of a volume, where level i keeps every 2^i-th sample per axis. It also
 * writes error files for each level against each coarser or equal level.
 */
public class Decimator {
  private int resolutions;
  private DataSource source;
  private FDLDescriptor fdl;
  private String sourceFilename;
  /**
   * Because this is true, every data and error writer below has its FDL output suppressed.
   */
  private boolean dataOnly = true;

  /** Constructor
   *
   * @param srcFile The name of the fdl/binary file
   * @param res The number of resolutions for decimation.
   */
  public Decimator(String srcFile, int res) {
    sourceFilename = srcFile;
    fdl = FDLDescriptor.create(sourceFilename);
    source = openDataSource("res-zero", fdl);
    source.activate();
    resolutions = res;
  }

  /** Constructor
   *
   * @param src Data source to be decimated.
   * @param res Number of resolutions for decimation.
   */
  public Decimator(DataSource src, int res) {
    source = src;
    source.activate();
    // The outputs are named after the source, and their descriptors follow its records and bounds.
    sourceFilename = src.getName();
    fdl = new FDLDescriptor(src.getRecordDescriptor(), src.getBounds(), src.getAxisOrdering());
    resolutions = res;
  }

  public Decimator() { }

  private static void printUsage(){
      System.err.println("USAGE\n java selection.Decimator [OPTIONS] FILE\n"+
		       "    -n NUMBER_OF_RESOLUTIONS\n" +
		       "        Default is 1\n\n"+

		       "    --binary WIDTH HEIGHT DEPTH\n" +
		       "        Specified FILE is binary, with size WIDTHxHEIGHTxDEPTH\n"+
		       "        Byte order is little endian.\n\n" +

		       "    --maxabs\n"+
		       "        Use max absolute error (default).\n"+
		       "    --snr\n"+
		       "        Use Signal-to-Noise ratio for error.\n"+
		       "    FILE is fdl (xml) input file, unless --binary is used.\n\n"+
		       "    NOTE: CLASSPATH must include '.' and 'granite.jar'\n\n");
  }

  /** Main
   *
   * @param args arguments from the user's parameter input. See printout for more details.
   */
  public static void main(String[] args){
    String fdlFileName = null;
    int numOfRes = 1;
      boolean keepFDL = true;
      try{
	if(args.length > 0){
	  // The file name is taken from the last argument. A bad or missing option value throws, and
	  // the error and usage are printed before the program exits.
	  fdlFileName = args[args.length - 1]; //filename is always last
	  for(int i = 0; i < args.length; i++){
	    if(args[i].equals("-n")){
	      numOfRes = Integer.parseInt(args[i+1]);
            }
	    if(args[i].equals("--binary")){
	      int width, height, depth;
	      String binfilename;
	      width = Integer.parseInt(args[i+1]);
	      height = Integer.parseInt(args[i+2]);
	      depth = Integer.parseInt(args[i+3]);
	      binfilename = args[args.length-1];
	      // A temporary descriptor is written to the working directory and deleted after decimate
	      // returns.
	      fdlFileName = "tmp.fdl";
	      PrintWriter pw = new PrintWriter(fdlFileName);

	      // write tmp FDL File
	      pw.printf("<?xml version=\"1.0\" encoding=\"UTF-8\"?> "+
			"<!DOCTYPE FileDescriptor PUBLIC \"-//SDB//DTD//EN\"  "+
			"\"fdl.dtd\"> <FileDescriptor " +
			"fileName= \"%s\" fileType=\"binary\" byteOrder=\"little\" > "+
			"<Bounds lower= \"0\"    upper= \"%d\" /> "+
			"<Bounds lower= \"0\"    upper= \"%d\"/> "+
			"<Bounds lower= \"0\"    upper= \"%d\"/> "+
			"<Field fieldName= \"temp\" fieldType= \"float\"/> </FileDescriptor>",
			binfilename, depth - 1, height - 1, width - 1);

	      pw.flush();
	      pw.close();
	      keepFDL = false;
	      } // this is for binary files
	    }
	} else {
	  System.err.println("Missing Arguments!");
	  printUsage();
	  System.exit(1);
	}
      } catch(Exception e){ System.err.printf("ERROR: '%s'\n", e); printUsage(); System.exit(1); }

      Decimator d = new Decimator(fdlFileName,numOfRes);
      d.decimate();

      // clean up tmp.fdl, if needed
      if (! keepFDL) { new File(fdlFileName).delete(); }
  }

  /** Decimate
   *
   * Uses the decimator field's datasource and performs an octree
   * decimation based on the original and the number of resolutions
   * specified as a field.
   *
   */
  public void decimate() {
    DataSetWriter outFiles[] = new DataSetWriter[resolutions];
    ErrorWriter ew;
    List<ErrorWriter> errorFiles = new ArrayList<ErrorWriter>();

    // Strip file type from filename
    String outFileName = sourceFilename.lastIndexOf('.') < 0 ? sourceFilename
        : sourceFilename.substring(0, sourceFilename.lastIndexOf('.'));
    int writer = 0;

    // Create Output and Error files for each resolution level
    // One Output for each level, and a set of ErrorWriters for each level at or below it.
    for(int i = 1; i <= resolutions; ++i) {
      try {
        FDLDescriptor fd = (FDLDescriptor)fdl.clone();
        // Level i bounds are the source dimensions divided by 2^i. For example, 129 / 4 = 32 at
        // level 2.
        fd.setBounds(shrinkByN(fdl.getBounds(), (int)Math.pow(2,i)));

        String name = outFileName + "_" + i;
        outFiles[i-1] = new DataSetWriter(name, fd);
        // Four error writers are made per pair (i, j) with j >= i, so R resolutions give
        // 4*R(R+1)/2 writers. That is 24 for R = 3.
        for (int j = i; j <= resolutions; ++j) {
            ew = new MaxAbsErrorWriter(name, i, j, resolutions, fd.getBounds(), fdl);
            ew.suppressFDL(dataOnly);
            errorFiles.add(ew);
            ew = new SignalToNoiseErrorWriter(name, i, j, resolutions, fd.getBounds(), fdl);
            ew.suppressFDL(dataOnly);
            errorFiles.add(ew);
            ew = new AvgAbsErrorWriter(name, i, j, resolutions, fd.getBounds(), fdl);
            ew.suppressFDL(dataOnly);
            errorFiles.add(ew);
            ew = new StdDevErrorWriter(name, i, j, resolutions, fd.getBounds(), fdl);
            ew.suppressFDL(dataOnly);
            errorFiles.add(ew);
        }

        outFiles[i-1].suppressFDL(dataOnly);
      } catch(Exception e) { System.err.println("Cannot open output file."); System.exit(1); }
    }

    ISBounds bounds = source.getBounds();
    // Slabs are 2^R + 1 slices deep, and the gap of -1 makes each slab share its last slice with
    // the next one. For R = 2 this gives 5 slices, starting at 0, 4 and 8.
    int numSlices = (int)Math.pow(2.0,resolutions)+1;
    int[] shape = {numSlices, bounds.getDimension(1), bounds.getDimension(2)};
    // Consecutive slabs overlap by one slice
    int[] gaps = {-1,0,0};
    System.err.println("slice size " + bounds.getDimension(1) + " x " + bounds.getDimension(2));
    ISBoundsIterator sliceIter = new ISBoundsIterator(source.getBounds(), shape, gaps);

    while (sliceIter.valid()) {
        ISBounds slices = sliceIter.copyBounds();
        DataBlock sliceData = source.subblock(slices);
        for (ErrorWriter errorFile : errorFiles) {
            try {
                errorFile.write(sliceData);
            } catch(Exception e) {
                System.err.println("Error in writing error data");
                e.printStackTrace(System.err);
                System.err.println(e.toString());
                System.exit(1);
            }
        }

        // For each resolution level, write the decimation of this slice
        for(int j = 1; j <= resolutions; ++j) {

            // Slab starts are multiples of 2^R, which is a multiple of 2^j, so the stride-2^j
            // samples stay aligned from one slab to the next.
            int step = (int)Math.pow(2.0, j);
            int[] skip = { step, step, step };

            ISBounds sliceBounds = sliceData.getBounds();
            // A full slab drops its last slice because that slice starts the next slab, so it
            // would otherwise be written twice. A partial final slab keeps it.
            if (sliceIter.isFullShape()) {
                int[] lbound = sliceBounds.copyLowerArray();
                int[] ubound = sliceBounds.copyUpperArray();
                --ubound[0];
                sliceBounds = new ISBounds(lbound, ubound);
            }
            ISIterator iter = new ISIterator(sliceBounds, skip);
            Datum dat = sliceData.createDatum();

            while (iter.valid()) {
                try {
                    sliceData.datum(dat, iter);
                    outFiles[j-1].write(dat);
                } catch (Exception e) {
                    System.err.println("Error in writing resolution " + j);
                    System.exit(1);
                }
                iter.next();
            }
        } // end for

      sliceIter.next();
    }

    // Close Output and Error files
    try {
      for(int i = 0; i < resolutions; ++i) {
        outFiles[i].close();
      }

      for (ErrorWriter errorFile : errorFiles) {
          errorFile.close();
      }
    } catch(Exception e) { System.err.println("unable to close file"); }
  }

  private DataSource openDataSource(String dsName, FDLDescriptor fdlD) {
    DataSource ds = null;
    try {
      ds = DataSource.create(dsName, fdlD);
    } catch (Exception ex) {
        System.err.println("Open error: " + ex.getMessage());
        // Exiting here means callers never receive a null source.
        System.exit(-1);
    }
    return ds;
  }

  private ISBounds shrinkByN(ISBounds b, int n) {
    int [] dims = b.getDimensionsArray();
    for(int i = 0; i < dims.length; ++i){
      // Rounds up, so a partial last window still counts as one sample.
      dims[i] = (dims[i] + n - 1) / n;
    }
    return new ISBounds(dims);
  }
}
