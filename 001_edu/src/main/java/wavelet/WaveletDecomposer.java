package wavelet;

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

import selection.AvgAbsErrorWriter;
import selection.DataSetWriter;
import selection.ErrorWriter;
import selection.MaxAbsErrorWriter;
import selection.SignalToNoiseErrorWriter;
import selection.StdDevErrorWriter;

/**
   <p>
   A data reduction program.  It reduces input file data so that at
   resolution j, one element is kept from each 2^j x 2^j x 2^j
   non-overlapping window.
   
   <p>
   Command line arguments are a fdl file containing shape info,
   or a binary data file with its sizes.  Output is the reduced data files
   and error files as described in ErrorWriter.
   
*/
public class WaveletDecomposer {
    // Number of levels of summarization
    private int resolutions;
    private DataSource source;
    private FDLDescriptor fdl;
    private String sourceFilename;
    /**
     * Always true here. It is passed to suppressFDL on every data and error writer.
     */
    private boolean dataOnly = true;

    public WaveletDecomposer(){
    }

    /**
     * The source is opened and activated immediately. openDataSource exits the process on failure,
     * so source is never null afterwards.
     */
    public WaveletDecomposer(String srcFile, int res){
	sourceFilename = srcFile;
	fdl = FDLDescriptor.create(sourceFilename);
	source = openDataSource("res-zero", fdl);
	source.activate();
	resolutions = res;
    }

    private static void printUsage() {
	System.err.println("USAGE\n java selection.WaveletDecomposer [OPTIONS] FILE\n" +
			   "    -n NUMBER_OF_RESOLUTIONS\n" +
			   "        Default is 1\n\n" +
			   "    --binary WIDTH HEIGHT DEPTH\n" +
			   "        Specified FILE is binary, with size WIDTHxHEIGHTxDEPTH\n" +
			   "        Byte order is little endian.\n\n" +
			   "    --maxabs\n" +
			   "        Use max absolute error (default).\n" +
			   "    --snr\n" +
			   "        Use Signal-to-Noise ratio for error.\n" +
			   "    FILE is fdl (xml) input file, unless --binary is used.\n\n" +
			   "    NOTE: CLASSPATH must include '.' and 'granite.jar'\n\n");
    }

    public static void main(String[] args) {
	String fdlFileName = null;
	int numOfRes = 1;
	// use this boolean to keep or delete FDL file used with binary files
	boolean keepFDL = true;
	try {
	    if(args.length > 0) {
		// The last argument is always taken as the input file, so options must come before it.
		fdlFileName = args[args.length - 1];
		for (int i = 0; i < args.length; i++) {
		    if (args[i].equals("-n")) {
			// If -n or --binary lacks its values, an exception is thrown here and caught below,
			// and the program exits.
			numOfRes = Integer.parseInt(args[i + 1]);
		    }
		    if (args[i].equals("--binary")) {
			int width = Integer.parseInt(args[i + 1]);
			int height = Integer.parseInt(args[i + 2]);
			int depth = Integer.parseInt(args[i + 3]);
			String binfilename = args[args.length - 1];
			fdlFileName = "tmp.fdl";
			PrintWriter pw = new PrintWriter(fdlFileName);
			// The Bounds are written in depth, height, width order with inclusive upper bounds.
			// For example, width 64 gives upper 63.
			pw.printf("<?xml version=\"1.0\" encoding=\"UTF-8\"?> " +
				  "<!DOCTYPE FileDescriptor PUBLIC \"-//SDB//DTD//EN\" " +
				            " \"fdl.dtd\"> " +
				  "<FileDescriptor fileName= \"%s\" "+
				                  "fileType=\"binary\" "+
				                  "byteOrder=\"little\" > " +
				  "<Bounds lower= \"0\"    upper= \"%d\" /> " +
				  "<Bounds lower= \"0\"    upper= \"%d\"/> " +
				  "<Bounds lower= \"0\"    upper= \"%d\"/> " +
				  "<Field fieldName= \"temp\" fieldType= \"float\"/> " +
				  "</FileDescriptor>",
				  binfilename, depth - 1, height - 1, width - 1);
			pw.flush();
			pw.close();
			// tmp.fdl in the working directory is overwritten on each run and deleted after
			// reduce.
			keepFDL = false;
		    }
		}
	    } else {
		System.err.println("Missing Arguments!");
		printUsage();
		System.exit(1);
	    }
	} catch (Exception e) {
	    // Parse errors are printed with the usage, and the program exits.
	    System.err.printf("ERROR: '%s'\n", e);
	    printUsage();
	    System.exit(1);
	}
	WaveletDecomposer d = new WaveletDecomposer(fdlFileName, numOfRes);
	d.reduce();
	if (!keepFDL) // remove the tmp.fdl
	    new File(fdlFileName).delete();
    }

    public void reduce() {
	DataSetWriter[] outFiles = new DataSetWriter[resolutions];
	List<ErrorWriter> errorFiles = new ArrayList<ErrorWriter>();

	// Generate the file names for resolutions
	String outFileName = sourceFilename.lastIndexOf('.') < 0 ? sourceFilename
	    : sourceFilename.substring(0, sourceFilename.lastIndexOf('.'));

	// Open a file for each resolution
	int writer = 0;

	for (int i = 1; i <= resolutions; i++) {
	    try {
		// generate fdl file for current resolution
		// change height, width and depth by 1/2^i
		FDLDescriptor fd = (FDLDescriptor) fdl.clone();
		// Resolution i divides each axis by 2^i, rounding up. For example, 100 at i = 2
		// gives 25.
		fd.setBounds(shrinkByN(fdl.getBounds(), (int) Math.pow(2, i)));
		String name = outFileName + "_" + i;
		outFiles[i-1] = new DataSetWriter(name, fd);
		// Four error writers are created per pair (i, j) with j >= i. For example, resolutions = 2
		// gives pairs (1,1), (1,2), (2,2), which is 12 writers.
		for (int j = i; j <= resolutions; j++) {
		    ErrorWriter e;
		    e = new MaxAbsErrorWriter(name, i, j, resolutions, fd.getBounds(), fdl);
		    e.suppressFDL(dataOnly);
		    errorFiles.add(e);
		    e = new SignalToNoiseErrorWriter(name, i, j, resolutions, fd.getBounds(), fdl);
		    e.suppressFDL(dataOnly);
		    errorFiles.add(e);
		    e = new AvgAbsErrorWriter(name, i, j, resolutions, fd.getBounds(), fdl);
		    e.suppressFDL(dataOnly);
		    errorFiles.add(e);
		    e = new StdDevErrorWriter(name, i, j, resolutions, fd.getBounds(), fdl);
		    e.suppressFDL(dataOnly);
		    errorFiles.add(e);
		}
		outFiles[i-1].suppressFDL(dataOnly);
	    }
	    catch (Exception e) {
		System.err.println("Cannot open output file.");
		System.exit(1);
	    }
	}

	ISBounds bounds = source.getBounds();
	// number of slices to make volume -- calculated by largest resolution
	int numSlices = (int) Math.pow(2, resolutions) + 1;
	// get slice size from original file
	int[] shape = {numSlices, bounds.getDimension(1), bounds.getDimension(2)};
	// go to next slice by decrementing, use upper bound left over from previous
	// slice to help do partial slices for the end.
	int[] gaps = {-1, 0, 0};
	System.err.println("slice size " + bounds.getDimension(1) +
			   " x " + bounds.getDimension(2));
	ISBoundsIterator sliceIter = new ISBoundsIterator(source.getBounds(), shape, gaps);
	DataBlock sliceData;
	while (sliceIter.valid()) {
	    // for each slice, for each resolution (starting with original data)
	    ISBounds slices = sliceIter.copyBounds();
	    sliceData = source.subblock(slices);

	    // write out errors
	    for (ErrorWriter ew: errorFiles) {
		try {
		    ew.write(sliceData);
		} catch (Exception e) {
		    System.err.println("Error in writing error data");
		    e.printStackTrace(System.err);
		    System.err.println(e.toString());
		    System.exit(1);
		}
	    }

	    // Blocks start at multiples of 2^resolutions, which is a multiple of every 2^j. Samples
	    // from each block therefore land on one global grid per resolution.
	    for (int j = 1; j <= resolutions; j++) {
		// cubic stride, size of reduction, also works for further reductions.
		int step = (int) Math.pow(2, j);
		int[] skip = {step, step, step};
		ISBounds sliceBounds = sliceData.getBounds();
		// a full slice block overlaps the next one by its last slice
		if (sliceIter.isFullShape()) {
		    int[] lbound = sliceBounds.copyLowerArray();
		    int[] ubound = sliceBounds.copyUpperArray();
		    // Drops the shared slice so the next block writes it instead, avoiding a duplicate. A
		    // partial final block keeps its last slice.
		    ubound[0]--;
		    sliceBounds = new ISBounds(lbound, ubound);
		}
		ISIterator iter = new ISIterator(sliceBounds, skip);
		Datum dat = sliceData.createDatum();
		while (iter.valid()) {
		    try {
			sliceData.datum(dat, iter);
			// Datums are appended in iteration order, block after block, so the output file order
			// follows that traversal.
			outFiles[j-1].write(dat);
		    }
		    catch (Exception e){
			System.err.println("Error in writing resolution " + j);
			System.exit(1);
		    }
		    iter.next();
		}
	    }
	    sliceIter.next();
	}

	try {
	    for (int i = 0; i < resolutions; i++) {
		outFiles[i].close();
	    }
	    for (ErrorWriter ew: errorFiles){
		ew.close();
	    }
	}
	catch (Exception e){
	    System.err.println("unable to close file");
	}
    }

    /**
     * Exits with -1 on failure, so a null is never returned.
     */
    private DataSource openDataSource(String dsName, FDLDescriptor fdl) {
	DataSource ds = null;
	try {
	    ds = DataSource.create(dsName, fdl);
	} catch (Exception ex) {
	    System.err.println("Open error: " + ex.getMessage());
	    System.exit(-1);
	}
	return ds;
    }

    /**
     * Division rounds up, so a partial last window still counts as one sample.
     */
    private ISBounds shrinkByN(ISBounds b, int n) {
	int[] dims = b.getDimensionsArray();
	for (int i = 0; i < dims.length; i++)
	    dims[i] = (dims[i] + n - 1) / n;
	
	return new ISBounds(dims);
    }
}
