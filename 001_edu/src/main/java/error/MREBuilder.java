/*
 * Reads one 3-dimensional volume, builds several lower-resolution versions of it, and writes each
 * one to its own file together with error measures that compare the original against a
 * reconstruction from that version. main first parses the arguments, then run opens the data
 * source, builds one reducer per data resolution plus a shared coordinate mapping and
 * reconstructor, and opens all writers. It then streams the volume in slabs along dimension 0
 * through the uniform or wavelet path and finally closes the writers. The slab buffers slices,
 * reconstructed and low are fields reused between slabs and reallocated only when a slab's shape
 * changes. parseArgs must run first, because the counts it sets size every array used later.
 */
package error;

import edu.lormedex.sdb.datasource.DataBlock;
import edu.lormedex.sdb.datasource.DataSource;
import edu.lormedex.sdb.datasource.FDLDescriptor;
import edu.lormedex.sdb.datasource.ISBounds;
import edu.lormedex.sdb.datasource.ISBoundsIterator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * MREBuilder<br/>
 * Build multi-resolution data and error files from one data file.
 * This uses a data source generated from an fdl file.
 *
 * The input data file specified must be an .fdl, unless --binary is used.
 * For each data resolution a low-resolution data file (.d&lt;res&gt;) is
 * written, together with its error files.
 */

public class MREBuilder
{
  /**
   * Taken from the last command-line argument; writeTempFDL replaces it with the name of the
   * temporary descriptor.
   */
  private String fdlFilename; // input file name
  private boolean keepFDL = true; // false when a temporary fdl was written for a binary input
  private boolean suppressFDL = false; // suppress the fdl for each output file

  // following options are modifiable from the command line...
  private int dataResolutions;
  /**
   * Number of error resolutions written for each data resolution.
   */
  private int errorResolutions;
  /**
   * Added to a data resolution to give its first error resolution.
   */
  private int resolutionOffset;
  /**
   * Set at the end of parseArgs to dataResolutions + (errorResolutions-1) + resolutionOffset, the
   * highest error resolution any writer uses; e.g. -n 3 -e 2 -o 1 gives 3+1+1 = 5, so slabs are
   * 2^5+1 = 33 planes thick.
   */
  private int lowestResolution;

  // derived
  private DataSource source;
  private FDLDescriptor fdl;
  /**
   * Each function gets its own ErrorWriter for every pair of data resolution and error resolution.
   */
  private List<ErrorFunction> errorFuncs;
  private String reduceMethod;
  private Coords coords;
  /**
   * reducers[i] produces data resolution i+1.
   */
  private Reducer[] reducers;
  private Reconstructor reconstructor;
  private LowResDataSetWriter[] dataWriters; // write the .d<res> files
  /**
   * Each entry holds errorResolutions × errorFuncs.size() writers for data resolution index+1.
   */
  private List<ErrorWriter>[] errorWriters; // error writers per data resolution
  private DataBlock slices; // the blocks of input to have stuff done to it.
  private DataBlock reconstructed; // output from reconstructing one slice
  private DataBlock[] low; // low-res versions 

  private static void printUsage()
  {
    System.err.println(
            "USAGE:" +
            "\n" +
            "java selection.MREBuilder [OPTIONS] FILE\n" +
            "    --uniform\n" +
            "        Use uniform decimation to build low res (default).\n" +
            "    --wavelet\n" +
            "        Use wavelet decomposition to build low res.\n" +
            "    -n NUMBER_OF_RESOLUTIONS\n" +
            "        Default is 1\n" +
            "\n" +
            "    -e NUMBER_OF_ERROR_RESOLUTIONS\n" +
            "        Default is 1\n" +
            "\n" +
            "    -o ERROR_RESOLUTION_OFFSET\n" +
            "        Difference between the data resolution and its first error" +
            "        resolution. Default is 0\n" +
            "\n" +
            "    --binary WIDTH HEIGHT DEPTH\n" +
            "        Specified FILE is binary, with size WIDTHxHEIGHTxDEPTH\n" +
            "        Byte order is little endian.\n" +
            "\n" +
            "    --maxabs\n" +
            "        Use max absolute error (default).\n" +
            "    --avgabs\n" +
            "        Use average absolute error.\n" +
            "    --stddev\n" +
            "        Use standard deviation absolute error.\n" +
						"    --snr\n" +
            "        Use Signal-to-Noise ratio for error.\n" +
            "    --nofdl\n" +
            "        Suppress FDL files.\n" +
            "    FILE is fdl (xml) input file, unless --binary is used.\n" +
            "\n" +
            "    NOTE: CLASSPATH must include '.' and 'granite.jar'\n" +
            "\n"
      );
  }

  /**
   * Flags may appear in any order, but the input file must be last. errorResolutions takes its
   * default from the initial value 1, not from a later -n. Repeating an error-function flag adds
   * the same function twice.
   */
  private void parseArgs(String[] args)
  {
    dataResolutions = 1;
    errorResolutions = dataResolutions;
    resolutionOffset = 0;
    errorFuncs = new ArrayList<ErrorFunction>();
    reduceMethod = "uniform";

    // Any exception here, such as a missing option value, is printed with the usage and the
    // program exits.
    try {
      if (args.length > 0)
        {
          fdlFilename = args[args.length-1];

          // Consumed option values are not skipped, so every position, including the file name, is
          // tested against each flag.
          for (int i=0; i<args.length; i++)
            {
              // If the value is missing, reading args[i+1] throws, and the catch below prints
              // usage and exits with 1.
              if (args[i].equals("-n"))
                dataResolutions = Integer.parseInt(args[i+1]);
              if (args[i].equals("-e"))
                errorResolutions = Integer.parseInt(args[i+1]);
              if (args[i].equals("-o"))
                resolutionOffset = Integer.parseInt(args[i+1]);
              // The three following values give width, height and depth; the binary file is again
              // the last argument.
              if (args[i].equals("--binary"))
                {
                  int width, height, depth;
                  width = Integer.parseInt(args[i+1]);
                  height = Integer.parseInt(args[i+2]);
                  depth = Integer.parseInt(args[i+3]);
                  String binfilename = args[args.length-1];
                  // This just writes a temp fdl for it.
                  writeTempFDL(binfilename, width, height, depth);
                }
              if (args[i].equals("--maxabs"))
                errorFuncs.add(new MaxAbsErrorFunction());
              if (args[i].equals("--avgabs"))
                errorFuncs.add(new AvgAbsErrorFunction());
              if (args[i].equals("--stddev"))
                errorFuncs.add(new StdDevErrorFunction());
              if (args[i].equals("--snr"))
                errorFuncs.add(new SignalToNoiseErrorFunction());

              if (args[i].equals("--uniform"))
                reduceMethod = "uniform";
              if (args[i].equals("--wavelet"))
                reduceMethod = "wavelet";
              if (args[i].equals("--nofdl"))
                suppressFDL = true;
            }
          // Default to MaxAbsErrorFunction when no error function was requested.
          if (errorFuncs.isEmpty())
            errorFuncs.add(new MaxAbsErrorFunction());
        }
      else
        {
          // With no arguments there is no file to read, so the program stops here.
          System.err.println("Missing Arguments!");
          printUsage();
          System.exit(1);
        }
    }
    catch (Exception e)
      {
        System.err.printf("ERROR: '%s'\n", e);
        printUsage();
        System.exit(1);
      }
    // calculate the finest resolution to read
    lowestResolution = dataResolutions + (errorResolutions-1) + resolutionOffset;
  }

  /**
   * Writes a descriptor for one little-endian float field. Upper bounds are size-1 and listed as
   * depth, height, width, so dimension 0 of the source is the depth. The PrintWriter throws if
   * tmp.fdl cannot be created, and parseArgs turns that into an exit.
   */
  private void writeTempFDL(String name, int w, int h, int d)
      throws java.io.FileNotFoundException
    {
      fdlFilename = "tmp.fdl";
      PrintWriter pw = new PrintWriter(fdlFilename);
      pw.printf("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                    " <!DOCTYPE FileDescriptor PUBLIC \"-//SDB//DTD//EN\"" +
                    "  \"fdl.dtd\"> " +
                    "<FileDescriptor fileName= \"%s\" fileType=\"binary\" " +
                    "byteOrder=\"little\">" +
                    "<Bounds lower= \"0\"    upper= \"%d\" /> " +
                    "<Bounds lower= \"0\"    upper= \"%d\"/> " +
                    "<Bounds lower= \"0\"    upper= \"%d\"/> " +
                    "<Field fieldName= \"temp\" fieldType= \"float\"/> " +
                    "</FileDescriptor>",
                name, d-1, h-1, w-1 /* NOTE mapping! */
        );
      pw.flush();
      pw.close();
      // Tells main to delete tmp.fdl after run finishes.
      keepFDL = false;
    }

  private void openOrigDataSource()
  {
    fdl = FDLDescriptor.create(fdlFilename);
    try{
      // A failure to open prints the message and exits with -1, before activate is reached.
      source = DataSource.create("res-zero", fdl);}
      catch (Exception ex) {System.err.println("Open error: " +
              ex.getMessage());System.exit(-1);}

    source.activate();
  }

  /**
   * The reducer, coordinate mapping and support must come from the same method. Any method other
   * than "wavelet" in any letter case falls to the uniform branch.
   */
  private void buildReducersAndReconstructor()
  {
    reducers = new Reducer[dataResolutions];
    if (reduceMethod.equalsIgnoreCase("wavelet"))
      {
        for (int i=0; i<dataResolutions; i++)
          {
            reducers[i] = new WaveletReducer(i+1);
          }
        coords = new WaveletCoords();
				reconstructor = new BasicReconstructor(new WaveletSupport(), coords,
                                               source.getRecordDescriptor());
      }
    else // uniform
      {
        for (int i=0; i<dataResolutions; i++)
          {
            reducers[i] = new UniformDecimation(i+1);
          }
        coords = new UniformCoords();
				reconstructor = new BasicReconstructor(new UniformSupport(), coords,
                                               source.getRecordDescriptor());
      }
  }

  /**
   * Data writer i receives the bounds of the whole volume reduced to resolution i+1. Error
   * resolutions run from d+1+offset up to lowestResolution; e.g. -n 2 -e 2 -o 1 gives data
   * resolution 1 the error resolutions 2 and 3, and data resolution 2 the error resolutions 3 and
   * 4.
   */
  private void buildWriters()
  {
    try {
      ISBounds originalBounds = source.getBounds();
      dataWriters = new LowResDataSetWriter[dataResolutions];
      for (int i=0; i<dataResolutions; i++)
        {
          dataWriters[i] = new LowResDataSetWriter(i+1, fdl,
                  reducers[i].resultSize(originalBounds));
          dataWriters[i].suppressFDL(suppressFDL);
        }

      errorWriters = new List[dataResolutions];
      for (int d=0; d<dataResolutions; d++)
        {
          errorWriters[d] = new ArrayList<ErrorWriter>();
          for (int e=0; e<errorResolutions; e++)
            {
              for (ErrorFunction f : errorFuncs)
                {
                  ErrorWriter ew = new ErrorWriter(f, d+1, d+1+e+resolutionOffset,
                          lowestResolution,
                          fdl);
                  ew.suppressFDL(suppressFDL);
                  errorWriters[d].add(ew);
                }
            }
        }
    }
    catch (Exception e) {
      // Any writer that fails to open ends the program with 1.
      System.err.println("Cannot open output file: "+e.getMessage());System.exit(1);
    }
  }

  /**
   * Data writers are closed first, then error writers. The first failure exits with 1, so writers
   * after it stay unclosed.
   */
  private void closeWriters()
  {
    try {
      for (int i=0; i<dataResolutions; i++)
        dataWriters[i].close();
      for (int i=0; i<dataResolutions; i++)
        for (ErrorWriter ew : errorWriters[i])
          ew.close();
    }
    catch (Exception e) {
      System.err.println("Cannot close output file: "+e.getMessage());
      e.printStackTrace();
      System.exit(1);
    }
  }



  /**
   * Slabs are 2^lowestResolution+1 planes thick along dimension 0 and span all of dimensions 1 and
   * 2. The gap of -1 makes neighbouring slabs share one plane; e.g. lowestResolution 2 gives slabs
   * 0–4, 4–8, and so on.
   */
  private ISBoundsIterator buildSliceIter()
  {
    ISBounds bounds = source.getBounds();
    int numSlices = (int)Math.pow(2.0, lowestResolution)+1; 
    int[] shape = new int[]{numSlices, bounds.getDimension(1), bounds.getDimension(2)};
    int[] gaps = new int[]{-1, 0, 0};
    return new ISBoundsIterator(bounds, shape, gaps);
  }

  // only works for 3-dimensional data for now
  private void uniformMRwithError()
  {
    System.err.println("uniform");
    ISBoundsIterator sliceIter = buildSliceIter();
    slices = source.createDataBlock(sliceIter);
    reconstructed = source.createDataBlock(sliceIter);
    low = new DataBlock[dataResolutions];
    for (int i=0; i<low.length; i++)
      low[i] = source.createDataBlock(reducers[i].resultSize(sliceIter));

    while (sliceIter.valid())
      {
        // A slab cut short at the end of the volume gets buffers of its own shape.
        if (!sliceIter.isFullShape())
          {
            reconstructed = source.createDataBlock(
                    new ISBounds(sliceIter.getDimensions()));
            slices = source.createDataBlock(
                    new ISBounds(sliceIter.getDimensions()));
          }
        source.subblock(slices, sliceIter);
        for (int r=1; r<=dataResolutions; r++)
          {
            ISBounds lowSize = reducers[r-1].resultSize(sliceIter);
            // The low-res buffer is replaced only when the reduced slab shape differs from the one
            // already held.
            if (!low[r-1].getBounds().equalShape(lowSize))
              {
                low[r-1] = low[r-1].createDataBlock(lowSize);
              }
            reducers[r-1].reduce(slices, low[r-1]);

            ISBounds lowBase = reducers[r-1].resultBounds(sliceIter);
            // The reconstruction covers the slab, mapped to base coordinates at level 0, while the
            // reduced data is placed at the slab's reduced bounds.
            ISBounds recBase = coords.lowResToBase(0, new ISBounds(sliceIter));
            reconstructor.reconstruct(low[r-1], lowBase, r, reconstructed,  recBase);
            try {
              // Every error writer for this data resolution compares the original slab with its
              // reconstruction.
              for (ErrorWriter e : errorWriters[r-1])
                e.write(slices, reconstructed);
              ISBounds lowBounds = low[r-1].copyBounds();
              ISBounds recBounds = reconstructed.copyBounds(); 
              // Only a full slab drops its top plane along dimension 0, because the next slab
              // writes that shared plane. A short final slab keeps all of its planes.
              if (sliceIter.isFullShape())
                {
                  // drop the overlapping last slice along dimension 0
                  int[] lbound = lowBounds.copyLowerArray();
                  int[] ubound = lowBounds.copyUpperArray();
                  ubound[0]--;
                  lowBounds = new ISBounds(lbound, ubound);
                  lbound = recBounds.getLowerArray();
                  ubound = recBounds.getUpperArray();
                  ubound[0]--;
                  recBounds.setUpper(ubound);
                }
              dataWriters[r-1].write(low[r-1], lowBounds);
            }
            catch (Exception e)
              {
                // A write failure for one resolution is reported, and processing continues with
                // the next resolution and slab.
                System.err.println("Error writing file ("+r+"): "+e.toString());
                System.err.println(sliceIter.toString());
                e.printStackTrace();
              }
          }
        sliceIter.next();
      }
  }

  // only works for 3-dimensional data for now
  // Each slice is widened along dimension 0 into a thick slice (clipped to
  // the original bounds) that is reduced; the error is computed over the
  // window of the thick slice that corresponds to the original slice.
  private void waveletMRwithError()
  {
    System.err.println("wavelet");
    ISBounds bounds = source.getBounds();
    int numSlices = (int)Math.pow(2.0, lowestResolution)+1; 
    int[] shape = new int[]{numSlices, bounds.getDimension(1), bounds.getDimension(2)};
    int[] gaps = new int[]{-1, 0, 0};
    ISBoundsIterator sliceIter = new ISBoundsIterator(bounds, shape, gaps);
    slices = null;
    reconstructed = source.createDataBlock(sliceIter);
    low = new DataBlock[dataResolutions];
    for (int i=0; i<low.length; i++)
      low[i] = source.createDataBlock(reducers[i].resultSize(sliceIter));

    while (sliceIter.valid())
      {
        // The slab is widened by numSlices-1 planes below and numSlices-2 above, then clipped to
        // the volume; e.g. with numSlices 5, slab 8–12 becomes 4–15.
        ISBounds thickSlice = sliceIter.copyBounds();
        int[] l = thickSlice.getLowerArray();
        int[] u = thickSlice.getUpperArray();
        l[0] -= numSlices-1;
        u[0] += numSlices-2;
        thickSlice.setLower(l);
        thickSlice.setUpper(u);
        thickSlice.intersectWith(bounds);
        // create a coordinate translation for the error query slice
        ISBounds errorWindow = new ISBounds(sliceIter);
        l = errorWindow.getLowerArray();
        u = errorWindow.getUpperArray();
        l[0] -= thickSlice.getLower(0);
        u[0] -= thickSlice.getLower(0);
        errorWindow.setLower(l);
        errorWindow.setUpper(u);

        // Both buffers are rebuilt on the first slab and whenever clipping changes the thick
        // slab's shape. reconstructed stays sized to the plain slab.
        if (slices == null || 
                !slices.getBounds().equalShape(thickSlice) )
          {
            reconstructed = source.createDataBlock(
                    new ISBounds(sliceIter.getDimensions()));
            slices = source.createDataBlock(
                    new ISBounds(thickSlice.getDimensions()));
          }
        source.subblock(slices, thickSlice);     
        for (int r=1; r<=dataResolutions; r++)
          {
            ISBounds lowSize = reducers[r-1].resultSize(thickSlice);
            if (!low[r-1].getBounds().equalShape(lowSize))
              {
                low[r-1] = low[r-1].createDataBlock(lowSize);
              }
            reducers[r-1].reduce(slices, low[r-1]);

            // The low-res data is placed at the thick slab's base bounds, but only the plain slab
            // is reconstructed.
            ISBounds lowBase = coords.lowResToBase(0, new ISBounds(thickSlice));
            ISBounds recBase = coords.lowResToBase(0, new ISBounds(sliceIter));

            reconstructor.reconstruct(low[r-1], lowBase, r, reconstructed,  recBase);
            try {
              for (ErrorWriter e : errorWriters[r-1])
                {
                  // Writers receive the whole thick input and the window, so the error covers only
                  // the slab's own planes.
                  e.write(slices, errorWindow, reconstructed);
                }

              ISBounds dataWindow = errorWindow.copy();
              if (sliceIter.isFullShape())
                {
                  // drop the overlapping last slice along dimension 0
                  int[] lbound = dataWindow.copyLowerArray();
                  int[] ubound = dataWindow.copyUpperArray();
                  ubound[0]--;
                  dataWindow = new ISBounds(lbound, ubound);
                }
              // The window, less any dropped shared plane, is mapped into low-res index space and
              // clipped to the low buffer. A null result means no low-res plane falls in this
              // slab.
              ISBounds lowBounds = reducers[r-1].resultInData(dataWindow);
							lowBounds = lowBounds.intersection(low[r-1].getBounds());
              
              // It is possible that this is empty, but that just means there is no
              // output data here. The error was calculated, though.
              if (lowBounds != null)
                    dataWriters[r-1].write(low[r-1], lowBounds);
            }
            catch (Exception e)
              {
                System.err.println("Error writing file ("+r+"): "+e.toString());
                System.err.println(sliceIter.toString());
                e.printStackTrace();
              }
          }

        sliceIter.next();
      }
  }

  /**
   * The source must be open before reducers and writers are built, because they read its record
   * descriptor and bounds. The writers must exist before the slabs are streamed.
   */
  private void run()
  {
    openOrigDataSource();
    buildReducersAndReconstructor();
    buildWriters();
    if (reduceMethod.equalsIgnoreCase("wavelet"))
      {
        waveletMRwithError();
      }
    else // uniform
      {
        uniformMRwithError();
      }
    closeWriters();
  }
  
  public static void main(String[] args)
  {
    MREBuilder builder = new MREBuilder();
    builder.parseArgs(args);
    builder.run();
    // keepFDL is false only after --binary, so only the generated tmp.fdl is removed.
    if (!builder.keepFDL)
      {new File(builder.fdlFilename).delete();}
  }
}
