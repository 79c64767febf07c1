package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.SDBError;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ncsa.hdf.hdf5lib.H5;
import ncsa.hdf.hdf5lib.HDF5Constants;
import ncsa.hdf.hdf5lib.exceptions.HDF5Exception;
import ncsa.hdf.hdf5lib.exceptions.HDF5LibraryException;

/**
 * An interface to open an HDF5 file using the Chombo format for
 * structured adaptive mesh refinement (SAMR).
 */
public class ChomboDataSource extends DataSource
{
    private H5       h5;
    private HDF5Constants h5c;
    /**
     * Inclusive range of levels served by makeByteBuffer, writeHeader and server_subblock; -1
     * until activate sets them.
     */
    private int      maxLv;
    private int      startLv;
    private int      component;
    private boolean  server_init;
    /**
     * Last array filled by writeHeader or server_subblock, returned by getBuffer.
     */
    private byte[]   dataBuffer;
    /**
     * Set to -1 after a failed open.
     */
    private int      fid;              // file ID
	
    private String[]  components;
    private String    filename;
    private int       iteration;       // iteration number
    private int       numLevels;       // includes the base/coarsest level
    private int[]     numBoxes;
    private int[]     refRatio;        // refinement ratio
    private double    time;            // timestep for this file
    private ISBounds[]  probDomain;
    private ISBounds[][] boxBounds;
    private double[] tempBuff;       // buffer of data values read from the file
    /**
     * Number of valid values in tempBuff after the last getData call.
     */
    private int      tempBuffMax;
    /**
     * Bytes needed as computed by the last makeByteBuffer call.
     */
    private int      bufferSize;
    
    // The following zero-based variable specifies which attribute is accessed
    // from the HDF5 file that is opened.
    private int desiredAttribute = 0;
	
    public final int defaultComponent = 0;  // default component index

    /**
     * Construct a Chombo data source without opening a file.  The name
     * argument is required by the theory of operations.
     *
     * @param  name  An identifier for this data source.
     * @see    edu.lormedex.sdb.datasource.DataSource#DataSource(String)
     */
    public ChomboDataSource(String name)
    {
        this(name, new String());
    }

    /**
     * Construct a Chombo data source, opening the Chombo-formatted HDF5
     * file specified by the filename argument.
     *
     * @param  name  An identifier for this data source.
     * @param  fname A filename.
     * @see    edu.lormedex.sdb.datasource.DataSource#DataSource(String)
     */
    public ChomboDataSource(String name, String fname)
    {
        // Call the parent's constructor
        super(name);
        filename = fname;       // Capture the filename for the HDF5 file to be read
        h5 = new H5();          // Access HDF5 Java native methods
        h5c = new HDF5Constants();
        maxLv = -1;
        startLv = -1;
        server_init = false;
        component = 0;
        bufferSize = 0;
    }

    /**
     * Construct a Chombo data source from a Chombo FDL description.
     * @param  name  An identifier for this data source.
     * @param  fdld  A Chombo FDL descriptor.
     * @see    edu.lormedex.sdb.datasource.FDLDescriptor
     * @see    edu.lormedex.sdb.datasource.ChomboDataSource#ChomboDataSource(String, String)
     */
    public ChomboDataSource(String name, FDLDescriptor fdld)
    {
        this(name, fdld.getDataFileURL());
        setRecordDescriptor(fdld.getRecordDescriptor());
        desiredAttribute = fdld.getChomboDesiredAttribute();
    }

    public void useBytesOnly() {}
	
    /**
     * An overridden method from class DataSource that opens a file if one
     * has been specified and calls the equivalent method in the parent class
     * to signal that this data source is activated.
     */
    public void activate()
    {
        if ( filename != null )
        {
            // openHDF5File leaves fid at -1 when the file cannot be opened, and the data source
            // then stays inactive.
            openHDF5File(); // open file and store its handle named fid
        	startLv = 0;
        	// By default every level is served, from the coarsest to the finest.
        	maxLv = numLevels - 1;
            if(fid >= 0)
            {
        	    // Bounds are the finest level's problem domain, so coordinates are in the index
        	    // space of maxLv.
        	    bounds = getProbDomain(maxLv);
        	    super.activate();   // call DataSource's activate() since the
                                    // file has successfully been opened.
            }
        }
        else
            System.err.println(
                "No file name is specified.  Cannot activate this data source.");
    }

    // Close an open Chombo file and deallocate dynamic structures. 
    /**
     * An overridden method from class DataSource.  This method closes 
     * an open Chombo file and deallocates dynamic structures. 
     */
    public void deactivate()
    {
        if ( isActivated )
        {
            // closeHDF5File only closes while isActivated is true, so it must run before
            // super.deactivate().
            closeHDF5File();        // close open Chombo file

            // Deallocates the decoded data resulting from reading a file.
            boxBounds = null;
            components = null;
            numBoxes = null;
            probDomain = null;
            refRatio = null;
            dimensionality = 0;
            iteration = 0;
            numLevels = 0;
            time = 0.0;
            axisOrdering = null;
            super.deactivate();
        }
        else
            System.err.println("This data source has not been activated yet.");
    }

    /**
     * Closes an opened Chombo-formatted HDF5 file and terminates the
     * program if a problem occurs.
     */
    private void closeHDF5File()
    {
        try
        {
            if ( isActivated )
            {
                h5.H5Fclose(fid);
                fid = 0;
            }
            else
                System.err.println(
                  "Chombo data source not activated.  No file is opened.");
        }
        catch ( HDF5LibraryException h5le )
        {
            System.out.println("\nError:  Could not close file.  Program " +
                "must exit.");
            // Any failure to close ends the process with status 112.
            System.exit(112);
        }
    }

	@Override
	public void datum(Datum dtm, IndexSpaceID did, FieldIDMapper mp) {
		// stub

	}
	
    public ISBounds getBoxBounds(int lv, int boxNum)
    {
        return boxBounds[lv][boxNum];
    }

    /**
     * Access the component names from the data source.  This information
     * is kept private until needed.
     *
     * @return A reference to the data source's array of component names.
     */
    public String[] getDataComponents()
    {
        return components;
    }

    /**
     * Get the dimensionality of the data.
     *
     * @return The dimensionality.
     */
    public int getDimensionality()
    {
        return dimensionality;
    }

    /**
     * Get the filename associated with this data source.
     *
     * @return A string containing the filename.
     */
    public String getFilename()
    {
        return filename;
    }

    public int getIteration()
    {
        return iteration;
    }
    
	public int getNumBoxes(int lv)
	{
        return numBoxes[lv];
	}

    public int getNumLevels()
    {
        return numLevels;
    }
    
    public ISBounds getProbDomain(int lv)
    {
        return probDomain[lv];
    }

    public int getRefRatio(int lv)
    {
        return refRatio[lv];
    }

    /**
     * Access the time from the data source.
     *
     * @return The timestep.
     */
    public double getTime()
    {
        return time;
    }

    /**
     * Loads the lower and upper bounds dimensions for all dimensions 
     * for data boxes of a given refinement level and returns this
     * information.
     *
     * @param   l  A refinement level.
     * @return     The bounds of every data box on the given level, or null
     * if the boxes could not be read.
     */
    private ISBounds[] loadBoxDims(int l)
    {
    
        long[] numBoxes = new long[1];
        long[] maxNumBoxes = new long[1];
        int[] thisCoords = new int[dimensionality * 2];
        ISBounds[] allBoxDims = null;
        try
        {
            int lvlGrpID = h5.H5Gopen(fid, "level_" + l);
            int boxesDsetID = h5.H5Dopen(lvlGrpID, "boxes"); 
            int boxesDspaceID = h5.H5Dget_space(boxesDsetID); // file space
            h5.H5Sget_simple_extent_dims(boxesDspaceID, numBoxes, maxNumBoxes);
            
            // The memory space matches the file extent, so all boxes are read in one call.
            int memSpaceID = h5.H5Screate_simple(1, numBoxes, maxNumBoxes);
            int[] allBoxCoords = new int[(int)numBoxes[0] * (dimensionality * 2)];
            // Each box record is dimensionality*2 native ints of 4 bytes, all lower bounds first,
            // then all upper bounds. Example in 3D: 24 bytes at offsets 0 through 20.
            int boxesDtypeID = h5.H5Tcreate(h5c.H5T_COMPOUND, dimensionality * 2 * 4);
            int offset = 0;
            if (dimensionality == 2)
            {
                h5.H5Tinsert(boxesDtypeID, "lo_i", 4 * offset++, h5c.H5T_NATIVE_INT);
                h5.H5Tinsert(boxesDtypeID, "lo_j", 4 * offset++, h5c.H5T_NATIVE_INT);
                h5.H5Tinsert(boxesDtypeID, "hi_i", 4 * offset++, h5c.H5T_NATIVE_INT);
                h5.H5Tinsert(boxesDtypeID, "hi_j", 4 * offset, h5c.H5T_NATIVE_INT);
            }
            else
            {
                h5.H5Tinsert(boxesDtypeID, "lo_i", 4 * offset++, h5c.H5T_NATIVE_INT);
                h5.H5Tinsert(boxesDtypeID, "lo_j", 4 * offset++, h5c.H5T_NATIVE_INT);
                h5.H5Tinsert(boxesDtypeID, "lo_k", 4 * offset++, h5c.H5T_NATIVE_INT);
                h5.H5Tinsert(boxesDtypeID, "hi_i", 4 * offset++, h5c.H5T_NATIVE_INT);
                h5.H5Tinsert(boxesDtypeID, "hi_j", 4 * offset++, h5c.H5T_NATIVE_INT);
                h5.H5Tinsert(boxesDtypeID, "hi_k", 4 * offset, h5c.H5T_NATIVE_INT);
            }    
        
            h5.H5Dread(boxesDsetID, boxesDtypeID, memSpaceID, boxesDspaceID,
                h5c.H5P_DEFAULT, allBoxCoords);
                
            allBoxDims = new ISBounds[(int)numBoxes[0]];
            for (int b = 0; b < (int)numBoxes[0]; b++)
            {
                for(int i=0; i<dimensionality * 2; i++)
                {
                    // Box b's coordinates start at b*dimensionality*2; in 2D box 3 starts at 12.
                    thisCoords[i] = allBoxCoords[b * dimensionality * 2 + i];
                }
                allBoxDims[b] = new ISBounds(dimensionality, thisCoords);
            }
        
            h5.H5Sclose(memSpaceID);
            h5.H5Sclose(boxesDspaceID);
            h5.H5Tclose(boxesDtypeID);
            h5.H5Dclose(boxesDsetID);
            h5.H5Gclose(lvlGrpID);       

            return allBoxDims;
        }//end try
        catch (HDF5LibraryException h5le)
        {
            // Unlike the other loaders, errors here build an SDBError and return null instead of
            // ending the process.
            @SuppressWarnings("unused")
            SDBError sdbe = new SDBError(0, 
                        "Error:  This file does not contain the appropriate data box.\n" +
                     "        The program must exit.");
        }
        catch (HDF5Exception h5e)
        {
            @SuppressWarnings("unused")
            SDBError sdbe = new SDBError(0, 
                    "Error:  Programming bug.  The specified attribute ID is not\n" +
                    "        associated with an attribute in the file.  Check your code.\n\n" +
                    "NOTICE:  This error should NOT appear to application users.");
        }  

        return null;    
    }
    
    /**
     * Loads the component info from the Chombo hdf5 file and 
     * returns this information (how many components and the component names).
     *
     * @return  An array of the component names.
     */
    private String[] loadDataComponents()
    {
        try
        {
            String[] components = null;
            int[] numComponents = new int[1];
    
            int numCompAttrID = h5.H5Aopen_name(fid, "num_components");
            h5.H5Aread(numCompAttrID, h5c.H5T_NATIVE_INT, numComponents);
            // Zero components gives an empty array.
            components = new String [numComponents[0]];
            h5.H5Aclose(numCompAttrID);            
    
            for(int i=0; i<numComponents[0]; i++)
            {
                int thisCompAttrID = h5.H5Aopen_name(fid, "component_" + i);
                int typeID = h5.H5Aget_type(thisCompAttrID);
                // The name length comes from the size of the attribute's string type, so the byte
                // array holds the whole stored string.
                int numChars = h5.H5Tget_size(typeID);
                byte[] charBuffer = new byte [numChars];
                h5.H5Aread(thisCompAttrID, typeID, charBuffer);
                components[i] = new String(charBuffer);
                h5.H5Tclose(typeID);
                h5.H5Aclose(thisCompAttrID);
            }
            return components;
        }
        catch (HDF5LibraryException h5le)
        {
            System.err.println(
                  "Error:  This file does not contain the appropriate field\n" +
                "        for specifying the number of data components and/or the component\n" +
                "        fields.  The program must exit.");
            System.exit(103);
        }
        catch (HDF5Exception h5e)
        {
            System.err.println("Error:  Programming bug.  The specified attribute ID is not\n" +
              "        associated with an attribute in the file.  Check your code.\n\n" +
              "NOTICE:  This error should NOT appear to application users.");
            System.exit(201);
        }
        return null;
    }

    /**
     * Loads the dimensionality from the Chombo hdf5 file and returns
     * this information.
     *
     * @return  A constant integer containing the Chombo dimensionality.
     */
    private int loadDimensionality()
    {
        try
        {
            int[] dimBuffer = new int[1];
            int globalGrpID = h5.H5Gopen(fid, "/Chombo_global");
            int dimsAttrID = h5.H5Aopen_name(globalGrpID, "SpaceDim");
            h5.H5Aread(dimsAttrID, h5c.H5T_NATIVE_INT, dimBuffer);
            // Only 2D and 3D are accepted; loadBoxDims and loadProbDomain build record layouts
            // only for those.
            if (dimBuffer[0] < 2 || dimBuffer[0] > 3)
            {
                    System.err.println("Error:  This file does not contain 2D or 3D data, and is\n" +
                    "        not a valid Chombo file.  Please choose another file.\n" +
                    "        The program must exit.");
                    System.exit(104);
            }
            h5.H5Aclose(dimsAttrID);
            h5.H5Gclose(globalGrpID);
            return dimBuffer[0];
        }
        catch (HDF5LibraryException h5le)
        {
            System.err.println(
                  "Error:  This file does not contain the appropriate field\n" +
                "        for specifying the number of dimensions.  The program must\n" +
                "        exit.");
            System.exit(102);
        }
        catch (HDF5Exception h5e)
        {
            System.err.println("Error:  Programming bug.  The specified attribute ID is not\n" +
              "        associated with an attribute in the file.  Check your code.\n\n" +
              "NOTICE:  This error should NOT appear to application users.");
            System.exit(201);
        }
        return 0;  // This value is never returned since the program exits.
    }

    /**
     * Loads the iteration number from the Chombo hdf5 file and returns
     * this information.
     *
     * @return  A constant integer containing the Chombo iteration number,
     * and -1 if the iteration number is not found.
     */
    private int loadIteration()
    {
        int rootGrpID = -1;
        try
        {
            int[] iterationBuffer = new int[1];
            rootGrpID = h5.H5Gopen(fid, "/");
            // The attribute is opened on the file handle, which addresses the root group; the root
            // group handle is only opened and closed.
            int iterAttrID = h5.H5Aopen_name(fid, "iteration");
            h5.H5Aread(iterAttrID, h5c.H5T_NATIVE_INT, iterationBuffer);
            h5.H5Aclose(iterAttrID);
            h5.H5Gclose(rootGrpID);
            rootGrpID = -1;
            return iterationBuffer[0];
        }
        catch (HDF5LibraryException h5le)
        {
            // The iteration is optional, so a missing attribute does not end the process.
            if (rootGrpID >= 0)
            {
                try
                {
                    h5.H5Gclose(rootGrpID);
                }
                catch (HDF5LibraryException h5le2)
                {
                }
            }
            return -1;   // iteration number is not found
        }
        catch (HDF5Exception h5e)
        {
            System.err.println("Error:  Programming bug.  The specified attribute ID is not\n" +
              "        associated with an attribute in the file.  Check your code.\n\n" +
              "NOTICE:  This error should NOT appear to application users.");
            System.exit(201);
        }
        return 0;  // This value is never returned since the program exits.
    }

    /**
     * Loads the number of data boxes for a given refinement level from
     * the Chombo HDF5 file and returns this information.
     *
     * @param   l  The refinement level.
     * @return      The number of boxes (patches) on the given
     * refinement level.
     */
    private int loadNumBoxes(int l)
    {
        try
        {
            int lvGrpID = h5.H5Gopen(fid, "level_" + l);
            int boxesDsID = h5.H5Dopen(lvGrpID, "boxes"); 
            int boxesSpaceID = h5.H5Dget_space(boxesDsID);
            long[] numBoxesBuffer = new long[1];
            // The boxes dataset is one-dimensional, so its extent is the box count; maximum
            // dimensions are not needed.
            h5.H5Sget_simple_extent_dims(boxesSpaceID, numBoxesBuffer, null);
            h5.H5Sclose(boxesSpaceID);
            h5.H5Dclose(boxesDsID);
            h5.H5Gclose(lvGrpID);
            return (int)numBoxesBuffer[0];
        }
        catch (HDF5LibraryException h5le)
        {
            System.err.println("Error:  This file does not contain the appropriate level group\n" +
                                     "        for data boxes.  The program must exit.");
            System.exit(108);
        }
        catch (HDF5Exception h5e)
        {
            System.err.println("Error:  Programming bug.  The specified attribute ID is not\n" +
              "        associated with an attribute in the file.  Check your code.\n\n" +
              "NOTICE:  This error should NOT appear to application users.");
            System.exit(201);
        }
        return -1;  // This value is never returned since the program exits.    
    }
    
    /**
     * Loads the number of refinement levels from the
     * Chombo hdf5 file and returns this information.
     *
     * @return  A constant integer containing the number of
     * Chombo refinement levels (including the base/coarsest level).
     */
    private int loadNumLevels()
    {
        try
        {
            int[] numLvlBuffer = new int[1];
            int numLvlAttrID = h5.H5Aopen_name(fid, "num_levels");
            h5.H5Aread(numLvlAttrID, h5c.H5T_NATIVE_INT, numLvlBuffer);
            h5.H5Aclose(numLvlAttrID);
            return numLvlBuffer[0];
        }
        catch (HDF5LibraryException h5le)
        {
            System.err.println(
                  "Error:  This file does not contain the appropriate field\n" +
                "        for specifying the number of refinement levels.  The program must\n" +
                "        exit.");
            System.exit(105);
        }
        catch (HDF5Exception h5e)
        {
            System.err.println("Error:  Programming bug.  The specified attribute ID is not\n" +
              "        associated with an attribute in the file.  Check your code.\n\n" +
              "NOTICE:  This error should NOT appear to application users.");
            System.exit(201);
        }
        return -1;  // This value is never returned since the program exits.        
    }

    /**
     * Loads the problem domain for a given refinement level from the
     * Chombo hdf5 file and returns this information.
     *
     * @param   l  The refinement level.
     * @param   rank  The dimensions bounds (2D or 3D).
     * @return     The bounds of the problem domain, built from the lower
     * bounds of all dimensions followed by the upper bounds of all dimensions.
     */
    private ISBounds loadProbDomain(int l, int rank)
    {    
        try
        {
            int lvlGrpID = h5.H5Gopen(fid, "level_" + l);
            int probDomainAttrID = h5.H5Aopen_name(lvlGrpID, "prob_domain");
            // Same record layout as the box records. Example in 2D: 16 bytes, with lo_i, lo_j,
            // hi_i and hi_j at offsets 0, 4, 8 and 12.
            int probDomainTypeID = h5.H5Tcreate(h5c.H5T_COMPOUND, rank * 2 * 4);
            int offset = 0;
            if (rank == 2)
            {
                h5.H5Tinsert(probDomainTypeID, "lo_i", 4 * offset++, h5c.H5T_NATIVE_INT);
                h5.H5Tinsert(probDomainTypeID, "lo_j", 4 * offset++, h5c.H5T_NATIVE_INT);
                h5.H5Tinsert(probDomainTypeID, "hi_i", 4 * offset++, h5c.H5T_NATIVE_INT);
                h5.H5Tinsert(probDomainTypeID, "hi_j", 4 * offset, h5c.H5T_NATIVE_INT);
            }
            else
            {
                h5.H5Tinsert(probDomainTypeID, "lo_i", 4 * offset++, h5c.H5T_NATIVE_INT);
                h5.H5Tinsert(probDomainTypeID, "lo_j", 4 * offset++, h5c.H5T_NATIVE_INT);
                h5.H5Tinsert(probDomainTypeID, "lo_k", 4 * offset++, h5c.H5T_NATIVE_INT);
                h5.H5Tinsert(probDomainTypeID, "hi_i", 4 * offset++, h5c.H5T_NATIVE_INT);
                h5.H5Tinsert(probDomainTypeID, "hi_j", 4 * offset++, h5c.H5T_NATIVE_INT);
                h5.H5Tinsert(probDomainTypeID, "hi_k", 4 * offset, h5c.H5T_NATIVE_INT);
            }    
            int[] probDomain = new int[rank * 2];
            h5.H5Aread(probDomainAttrID, probDomainTypeID, probDomain);
            ISBounds thisISBounds = new ISBounds(rank, probDomain);
            h5.H5Tclose(probDomainTypeID);
            h5.H5Aclose(probDomainAttrID);
            h5.H5Gclose(lvlGrpID);
            return thisISBounds;
        }
        catch (HDF5LibraryException h5le)
        {
            System.err.println("Error:  This file does not contain the appropriate data for\n" +
                                     "        problem domain.  The program must exit.");
            System.exit(109);
        }
        catch (HDF5Exception h5e)
        {
            System.err.println("Error:  Programming bug.  The specified attribute ID is not\n" +
              "        associated with an attribute in the file.  Check your code.\n\n" +
              "NOTICE:  This error should NOT appear to application users.");
            System.exit(201);
        }
        return null;  // This value is never returned since the program exits.
    }

    /**
     * Loads the refinement ratio from the
     * Chombo hdf5 file and returns this information.
     *
     * @param  l   The refinement level.
     * @return  A constant integer containing the refinement ratio.
     */
    private int loadRefRatio(int l)
    {
        try
        {
            int[] refRatioBuffer = new int[1];
            int lvlGrpID = h5.H5Gopen(fid, "level_" + l);
            // makeByteBuffer and server_subblock divide by refRatio[r] when going from level r+1
            // down to level r.
            int refRatioAttrID = h5.H5Aopen_name(lvlGrpID, "ref_ratio");
    
            h5.H5Aread(refRatioAttrID, h5c.H5T_NATIVE_INT, refRatioBuffer);
            h5.H5Aclose(refRatioAttrID);
            h5.H5Gclose(lvlGrpID);
            return refRatioBuffer[0];
        }
        catch (HDF5LibraryException h5le)
        {
            System.err.println("Error:  This file does not contain the appropriate data for\n" +
                         "        refinement ratio.  The program must exit.");
            System.exit(106);
        }
        catch (HDF5Exception h5e)
        {
            System.err.println("Error:  Programming bug.  The specified attribute ID is not\n" +
              "        associated with an attribute in the file.  Check your code.\n\n" +
              "NOTICE:  This error should NOT appear to application users.");
            System.exit(201);
        }
        return 0;  // This value is never returned since the program exits.             
    }

    /**
     * Loads the timestep from the Chombo hdf5 file and returns
     * this information.  The root group is tried first, then level 0.
     *
     * @return  A constant double containing the Chombo timestep.
     */
	private double loadTime()
	{
		// Starts at 0 so the fallback below has a value to close even when opening the root group
		// failed.
		int rootGrpID = 0;
		double[] timeBuffer = new double[1];
		int timeAttrID;
		try
		{
			rootGrpID = h5.H5Gopen(fid, "/");
			timeAttrID = h5.H5Aopen_name(rootGrpID, "time");
            h5.H5Aread(timeAttrID, h5c.H5T_NATIVE_DOUBLE, timeBuffer);
            h5.H5Aclose(timeAttrID);
            h5.H5Gclose(rootGrpID);
            return timeBuffer[0];
		}
		catch (HDF5LibraryException h5le)
		{
			// Fallback: the time attribute is looked up on /level_0 instead. Any failure here ends
			// the process with status 107.
			try
			{
				h5.H5Gclose(rootGrpID);
				int level0GrpID = h5.H5Gopen(fid, "/level_0");
				timeAttrID = h5.H5Aopen_name(level0GrpID, "time");
	            h5.H5Aread(timeAttrID, h5c.H5T_NATIVE_DOUBLE, timeBuffer);
	            h5.H5Aclose(timeAttrID);
	            h5.H5Gclose(level0GrpID);
	            return timeBuffer[0];
			}
			catch (HDF5LibraryException h5le2)
			{
				System.err.println(
				      "Error:  This file does not contain the appropriate field\n" +
				    "        for specifying timestep.  The program must exit.");
				System.exit(107);
			}
			catch (HDF5Exception h5e2)
			{
				System.err.println("Error:  Programming bug.  The specified attribute ID is not\n" +
				  "        associated with an attribute in the file.  Check your code.\n\n" +
				  "NOTICE:  This error should NOT appear to application users.");
				System.exit(201);
			}
		}
		catch (HDF5Exception h5e)
		{
			System.err.println("Error:  Programming bug.  The specified attribute ID is not\n" +
			  "        associated with an attribute in the file.  Check your code.\n\n" +
			  "NOTICE:  This error should NOT appear to application users.");
			System.exit(201);
		}
		return 0.0;  // This value is never returned since the program exits.
	}

	/**
	 * Opens a Chombo-formatted HDF5 file and reads in the file's contents.
	 */
	    private void openHDF5File()
	    {
	        try
	        {
	        	// An active data source keeps its file; a second open only prints a notice.
	        	if (!isActivated)
	        	{
		            fid = h5.H5Fopen(this.filename, h5c.H5F_ACC_RDONLY,
	                      h5c.H5P_DEFAULT);
		            // numLevels and dimensionality are read first because the per-level arrays and
		            // the box and domain layouts depend on them. Missing required fields end the
		            // process inside the loaders; a missing iteration gives -1.
		            numLevels = loadNumLevels();
		            dimensionality = loadDimensionality();
		            components = loadDataComponents();
		            iteration = loadIteration();
		            time = loadTime();
		            int d;
		            int[] axes = new int[dimensionality];
		            // Axes in reverse order: {2, 1, 0} in 3D, {1, 0} in 2D.
		            for ( d = 0; d < dimensionality; ++d )
		                axes[d] = dimensionality-1-d;
		            axisOrdering = new AxisOrdering(axes);
		            numBoxes = new int[numLevels];
		            refRatio = new int[numLevels];
		            probDomain = new ISBounds[numLevels];
		            boxBounds = new ISBounds[numLevels][];
		            for (int l = 0; l < numLevels; l++)
		            {
		                numBoxes[l] = loadNumBoxes(l);
		                refRatio[l] = loadRefRatio(l);
		                probDomain[l] = loadProbDomain(l, dimensionality);
		                // Null when the level's boxes cannot be read; later lookups in
		                // boxBounds[l] then fail.
		                boxBounds[l] = loadBoxDims(l);
		            }
	        	}
	        	else
	        		System.err.println("\nChombo data source already activated.  Please close\n" +
	        		  		  		  "the currently opened file first before opening a new one.");
	        }
	        catch (HDF5LibraryException h5le)
	        {
	            System.out.printf(
	                "\nError (%2d.%2d):  Could not open \"" + this.filename + "\".\n" +
	                "                    File may not be a valid HDF5 file or may not exist.  Try another file.\n",
	                h5le.getMajorErrorNumber(), h5le.getMinorErrorNumber());
	            // -1 tells activate that the open failed.
	            fid = -1;
	        }
	        catch (HDF5Exception h5se)
	        {
	            System.out.printf("\nGeneral HDF5 Exception:\n%s\n\n", h5se.getMessage());
	            fid = -1;
	        }
	    }
	    
	    /**
	     * No range check: startLv through maxLv must lie within 0 to numLevels-1 with startLv <=
	     * maxLv, and activate resets both.
	     */
	    public void setStartLv(int sLv)
	    {
	    	startLv = sLv;
	    }
	    
	    public void setMaxLv(int mLv)
	    {
	    	maxLv = mLv;
	    }
	    
	    public void setComponent(int cmp)
	    {
	    	component = cmp;
	    }
	    
	    public byte[] makeByteBuffer(byte[] bytes, DSPartitionedStencil stencil)
	    {
	    	// The size follows the layout written by writeHeader and server_subblock, but counts
	    	// corners for every box on a level, not only the overlapping ones.
	    	int numBytes=0;
	    	// Dimensionality and the level count.
	    	numBytes += 8;
	    	// One refinement ratio per served level.
	    	numBytes += (maxLv - startLv + 1) * 4;
	    	// Number of stencil entries.
	    	numBytes += 4;
	    	for(int q=0; q<stencil.size(); q++)
	    	{
		    	for(int lv = startLv; lv <= maxLv; lv++)
		    	{
		    		ISBounds thisBox = stencil.getIndexedBounds(q).copy();
		    		// Same mapping from maxLv coordinates down to level lv as in server_subblock.
		    		for(int r=lv; r < maxLv; r++)
		    		{
		    			thisBox.shrinkByFactor(refRatio[r]);
		    		}
		    		numBytes += 8;    //number of valid boxes and number of values
		        	numBytes += numBoxes[lv] * dimensionality * 2 *4;    //box bounds
		        	int numElems = calculateNumElems(lv, thisBox);
		        	// Each value is counted at recordDesc.size() bytes.
		        	numBytes += numElems * recordDesc.size();
		    	}
	    	}
	    	// An existing array is reused when long enough, so callers must use the returned
	    	// array; bufferSize holds the bytes needed, not the array length.
	    	if(bytes == null || bytes.length < numBytes)
	    	{
	    		bytes = new byte[numBytes];
	    	}
	    	bufferSize = numBytes;    		
	    	return bytes;
	    }
	    
	    public int writeHeader(byte[] bytes,DSPartitionedStencil stencil)
	    {
	    	// A wrapped ByteBuffer starts big-endian, so the header ints are big-endian. The
	    	// returned position is the header size: 8 bytes, 4 per level and 4 more, e.g. 24 bytes
	    	// for levels 0 through 2.
	    	ByteBuffer buffer = ByteBuffer.wrap(bytes);
	    	
	    	buffer.putInt(dimensionality);
	    	buffer.putInt(maxLv - startLv + 1);
	    	for(int lv=startLv; lv<=maxLv; lv++)
	    		buffer.putInt(refRatio[lv]);
	    	buffer.putInt(stencil.size());
	    	dataBuffer = buffer.array();
	    	return buffer.position();	
	    }
	    
	    public int calculateNumElems(int lv, ISBounds bounds)
	    {  	
	    	// Sum of the overlap volumes with every box on the level; a null intersection means no
	    	// overlap and adds nothing, so no overlap gives zero.
	    	int numElems = 0;
	    	for(int b=0; b<numBoxes[lv]; b++)
	    	{	    		
	    		ISBounds thisBox = bounds.intersection(boxBounds[lv][b]);
	    		if(thisBox != null)
	    		{
	    			numElems += thisBox.volume();
	    		}
	    	}	    	
	    	return numElems;
	    }
	    
	    public int server_subblock(byte[] bytes, ISBounds inputSrcBounds, int byteOffset)
	    {
	    	ByteBuffer buffer = ByteBuffer.wrap(bytes);
	    	buffer.position(byteOffset);	    	
	    	for(int lv = startLv; lv <= maxLv; lv++)
	    	{
	    		// The source bounds are in the index space of maxLv; shrinking by the ratio of
	    		// every level from lv up to maxLv maps them down to level lv. Example: ratios 2
	    		// and 4 above level 0 shrink by 8 overall.
	    		ISBounds inputScaled = inputSrcBounds.copy();
	    		for(int r=lv; r < maxLv; r++)
	    		{
	    			inputScaled.shrinkByFactor(refRatio[r]);
	    		}
	    		// Layout per level: valid box count, value count, lower and upper corners of each
	    		// overlapping box, then the values.
	    		buffer.putInt(getNumValidBoxes(lv,inputScaled));
	    		buffer.putInt(calculateNumElems(lv,inputScaled));
	    		for(int b=0; b<numBoxes[lv]; b++){    		
	    			ISBounds thisBox = inputScaled.intersection(boxBounds[lv][b]);
	    	    		if(thisBox !=null)
	    	    		{
	    	    			// The int view starts at the current position but does not move it, so
	    	    			// the position is advanced by hand, dim*4 bytes per corner.
	    	    			buffer.asIntBuffer().put(thisBox.getLowerArray());
	    	    			buffer.position(buffer.position() + thisBox.dim()*4);
	    	    			buffer.asIntBuffer().put(thisBox.getUpperArray());
	    	    			buffer.position(buffer.position() + thisBox.dim()*4);
	    	    		}
	    		
	    		}
	    		// put data in buffer by calling getData(lv, bounds)
	    	
	    		tempBuff = getData(lv, inputScaled);
	    		// Values go in native byte order while counts and corners stay big-endian. The
	    		// order must be set before asDoubleBuffer, since the view keeps the order in
	    		// effect when it is made.
	    		buffer.order(ByteOrder.nativeOrder());
	    		buffer.asDoubleBuffer().put(tempBuff, 0, tempBuffMax);
	    		buffer.order(ByteOrder.BIG_ENDIAN);
	    		// Eight bytes per double.
	    		buffer.position(buffer.position()+tempBuffMax*8);
	    	}
	    	dataBuffer = buffer.array();
	    	return buffer.position();
	    }
	    
	    public byte[] getBuffer()
	    {
	    	return dataBuffer;
	    }
	    public int getBufferSize()
	    {
	    	return bufferSize;
	    }

    /**
     * Loads data for specified dimensions for data boxes of a given refinement
     * level and returns this information as a one-dimensional vector.
     *
     * @param  lv  A refinement level.
     * @param  bound The input source bounds.
     * @return A one-dimensional vector of hyperslab contents at a given
     * refinement level.
     */
    public double[] getData(int lv, ISBounds bound)
    {
        long start[] = new long[1];
        long stride[] = new long[1];
        long count[] = new long[1];
        long block[] = new long[1];
        long startData[] = {0};
        long countData[] = new long[1];
        axisOrdering = new AxisOrdering(dimensionality == 2 ? new int [] { 1, 0 } : new int [] { 2, 1, 0 });
        int boxOffset = 0;     

        // tempBuffMax is the count of valid values for this call; tempBuff is reused when it is
        // already long enough, so it may be longer.
        tempBuffMax = calculateNumElems(lv, bound);
        if (tempBuff == null || tempBuff.length < tempBuffMax)
        {
            tempBuff = new double[tempBuffMax];
        }        
        
                
        for(int b=0; b<numBoxes[lv]; b++)
        {
        	// Reset for every box so selectHyperslab starts a new dataspace; writeHyperslab closes
        	// that dataspace after the read.
        	int dataspace = -1;
        	ISBounds thisBox = bound.intersection(boxBounds[lv][b]);
        	// Offset of the wanted component inside this box. Example: volume 100 and
        	// desiredAttribute 1 give 100, so with boxOffset 300 the component starts at 400.
        	int attrOffset = boxBounds[lv][b].volume() * desiredAttribute;
        	if(thisBox!=null)
        	{
                // Negated so that move() subtracts the box's lower corner.
                int origOffset[] = boxBounds[lv][b].copyLowerArray();
                for(int i=0; i<origOffset.length; i++)
                {
                	origOffset[i] = -origOffset[i];
                }
                
                // shift the intersection into box-local coordinates
                thisBox.move(origOffset);
                // Weights are recomputed for every box because each box has its own extents.
                axisWeights = axisOrdering.makeAxisWeights(boxBounds[lv][b]);
                countData[0] = thisBox.volume();

                // One block per row of the intersection: each block is one intersection row long,
                // and blocks are one full box row apart. Example: a box 10 wide and a 4 by 3
                // intersection select 3 runs of 4 values, 10 apart.
                stride[0] = boxBounds[lv][b].getDimension(0);
                count[0] = thisBox.getDimension(1);
                block[0] = thisBox.getDimension(0);
                
                if (dimensionality == 3)  // For a three-dimensional slice               
                {

                	// In 3D each z-slice of the intersection becomes its own hyperslab, offset by
                	// one whole box slice. Example: a 10 by 8 box has 80 values per slice, so
                	// slice 2 starts 160 further on.
                	int sliceVolume = boxBounds[lv][b].getDimension(0) * boxBounds[lv][b].getDimension(1);
                	int thisBoxOffset = computeOffset(thisBox.getLowerArray());
                                    
                    for(int slice=0; slice<(thisBox.getDimension(2)); slice++)
                    {            	                    	
                        start[0] = boxOffset + attrOffset + thisBoxOffset + (sliceVolume * slice);
                        // The first call creates the dataspace with a fresh selection; later calls
                        // OR their selection into it, so all slices of this box are read in one
                        // call.
                        dataspace = selectHyperslab(lv, dataspace, start, stride, count, block);
                    }          
                }
                else  // For a two-dimensional slice
                {
                    start[0] = boxOffset + attrOffset +
                            computeOffset(thisBox.getLowerArray());
                    dataspace = selectHyperslab(lv, dataspace, start, stride, count, block);
                }
               
                tempBuff = writeHyperslab(tempBuff, lv, startData, countData, dataspace);
                // Each box's values land right after the previous box's values in tempBuff, in box
                // order.
                startData[0] += countData[0];
        	}
            // Every box on a level stores numAttributes components back to back, each one box
            // volume long, so the next box starts after all of them. Example: box volumes 100 and
            // 60 with 3 components put box 1 at offset 300.
            boxOffset += numAttributes * boxBounds[lv][b].volume();
        }
        return tempBuff;
    }
    
    /*
     * Reads the values of the selected hyperslab of a given refinement
     * level into the given buffer, starting at startData.
     *
     * @param  tempBuff  the buffer receiving the data.
     * @param  lv  A refinement level.
     * @param  startData  start position in the buffer.
     * @param  countData  number of values to read.
     * @param  dataspace  contains data that specifies the hyperslab.
     * @return The buffer holding the hyperslab contents.
     */
    public double[] writeHyperslab(double[] tempBuff, int lv, long[] startData, long[] countData, int dataspace)
    {
        int dataset = -1;
        int datatype = -1;
        try
        {    
            int lvlGrpID = h5.H5Gopen(fid, "level_" + lv);
            dataset = h5.H5Dopen(lvlGrpID, "data:datatype=" + 0);
            datatype = h5.H5Dget_type(dataset);
            // The memory space spans the whole buffer, so startData can place each box's values
            // anywhere in it.
            long[] memspaceSize = {tempBuff.length};
            int memspace = h5.H5Screate_simple(1, memspaceSize , null);
            h5.H5Sselect_hyperslab(memspace, h5c.H5S_SELECT_SET, 
                    startData, null, countData, null);

            // Read a subset of hyperslab from the Chombo file into the tempBuff
            h5.H5Dread(dataset, datatype, memspace, dataspace,
                h5c.H5P_DEFAULT, tempBuff);
         
            // The dataspace built by selectHyperslab is closed here, so each selection serves
            // exactly one read.
            h5.H5Sclose(dataspace);
            h5.H5Sclose(memspace);
            h5.H5Tclose(datatype);
            h5.H5Dclose(dataset);
            h5.H5Gclose(lvlGrpID);
        }
        catch (HDF5LibraryException h5le)
        {
            // Failures are only recorded in an SDBError; the buffer is returned with whatever it
            // already held.
            @SuppressWarnings("unused")
            SDBError sdbe = new SDBError(0, "HDF5 Error:  " + h5le);
        }
        catch (HDF5Exception h5e)
        {
            @SuppressWarnings("unused")
            SDBError sdbe = new SDBError(0, 
              	     "Error:  Programming bug.  The specified attribute ID is not\n" +
              	    "        associated with an attribute in the file.  Check your code.\n\n" +
              	    "NOTICE:  This error should NOT appear to application users.");
        }
        
 
        return tempBuff;
    }       
    
    /*
     * Selects a hyperslab in the data set of a given refinement level,
     * creating the dataspace on the first call and adding to its selection
     * afterwards.
     *
     * @param  lv  A refinement level.
     * @param  dataspace  the dataspace to add to, or a negative value for a new one.
     * @param  start  start offset of the hyperslab.
     * @param  stride  distance between blocks.
     * @param  count  number of blocks.
     * @param  block  size of each block.
     * @return The dataspace holding the selection.
     */
    public int selectHyperslab(int lv, int dataspace, long[] start, long[] stride, long[] count, long[] block)
    {    	
        int dataset = -1;
        int datatype = -1;
        try
        {
            int lvlGrpID = h5.H5Gopen(fid, "level_" + lv);
            dataset = h5.H5Dopen(lvlGrpID, "data:datatype=" + 0);
            datatype = h5.H5Dget_type(dataset);
            // A negative handle means no selection exists yet: take the dataset's dataspace and
            // replace its selection. Otherwise the new blocks are added to the existing selection.
            if(dataspace < 0)
            {
                dataspace = h5.H5Dget_space(dataset); 
                h5.H5Sselect_hyperslab(dataspace, h5c.H5S_SELECT_SET, start, stride, count, block);            
            }
            else
            {
            	h5.H5Sselect_hyperslab(dataspace, h5c.H5S_SELECT_OR, start, stride, count, block); 
            }
            
            h5.H5Tclose(datatype);
            h5.H5Dclose(dataset);
            h5.H5Gclose(lvlGrpID);
        }
        catch (HDF5LibraryException h5le)
        {
            @SuppressWarnings("unused")
            SDBError sdbe = new SDBError(0, 
                        "Error:  This file does not contain the appropriate data box.\n" +
                     "        The program must exit.");
        }
        catch (HDF5Exception h5e)
        {
            @SuppressWarnings("unused")
            SDBError sdbe = new SDBError(0, 
                    "Error:  Programming bug.  The specified attribute ID is not\n" +
                    "        associated with an attribute in the file.  Check your code.\n\n" +
                    "NOTICE:  This error should NOT appear to application users.");
        }  
        // If the first call fails, the negative handle passed in is returned.
        return dataspace;    	
    }
    
    public int getNumValidBoxes(int lv,ISBounds inputSrcBounds)
    {    	
    	// This local count shadows the field, hence this.numBoxes in the loop.
    	int numBoxes = 0;
    	for(int b=0; b<this.numBoxes[lv]; b++){
    		if(inputSrcBounds.intersection(boxBounds[lv][b])!=null)
    		numBoxes++;
    		}
    	
    	return numBoxes;
    }

	public void subblock(DataBlock theBlock, ISBounds dstBounds, ISBounds srcBounds)
	{
		// stub
		
	}
	
	public void subblock(DataBlock theBlock, ISBounds dstBounds, ISBounds srcBounds, FieldIDMapper mp)
	{
		// stub
		
	}

}
