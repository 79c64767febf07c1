package edu.lormedex.sdb.lattice;

import edu.lormedex.sdb.common.RecordSpec;
import edu.lormedex.sdb.common.XMLReader;
import edu.lormedex.sdb.datasource.DataSource;
import edu.lormedex.sdb.datasource.DataSourceCollection;
import edu.lormedex.sdb.datasource.ISBounds;
import edu.lormedex.sdb.datasource.IntegerIndexSpaceID;
import edu.lormedex.sdb.datasource.XDDLReader;

import java.util.ArrayList;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * used to read in a Xml Lattice Definition Language (XLDL) file and produce a lattice
 * @see LatticeBuilder
 */
public class XLDLReader extends XMLReader
{
    private LatticeCollection latticeList; // a collection of all lattices defined
    private DataSourceCollection dsList; // a collection of all the data sources

    private ArrayList fdlGroupList; // contains FDLGroups so they can be added to the topology collection
    private ArrayList latticeBuilderList; // one element per lattice in the script being processed

    private Vector lowerAxes, upperAxes; // used when processing geometry
    private DataSource rootDS;
    private ISBounds isBounds;
	private LatticeBuilder latticeBuilder;

    /**
     * create an XLDLReader on an inputFile and warning flag
     * @param inf the file to read from
     * @param v verbose flag; if true then print warnings during parsing
     * @param ds a collection of DataSources defined outside of this file
     */
    public XLDLReader(String inf, boolean v, DataSourceCollection ds)
    {
        super(inf, v);
		// A null collection is replaced by an empty one, so later XDDL files are merged into it
		// rather than replacing it.
		if (ds != null)
		{
        	dsList = ds;
		}
		else
		{
        	dsList = new DataSourceCollection();
		}
    } // constructor

    /**
     * create an XLDLReader on an inputFile and warning flag
     * @param inf the file to read from
     * @param v verbose flag; if true then print warnings during parsing
     */
    public XLDLReader(String inf, boolean v)
    {
        super(inf, v);
    } // constructor

    /**
     * create an XLDLReader on an inputFile
     * @param inf the file to read from
     */
    public XLDLReader(String inf)
    {
        super(inf);
    } // constructor
    
    /**
     * used to initialize variables defined in the top level
     */
    protected void setDefaults()
    {
        // An existing latticeList is kept, so lattices already collected are not lost. The axes
        // are reset so processBoundsPair always has vectors to fill.
        if(latticeList == null)
		{
            latticeList = new LatticeCollection();
		}
        resetBoundsAxes();
    } // setDefaults

    /**
     * testing method
     * @param argv a single argument is allowed which is the input file
     */
    public static void main(String argv[])
    {
        // Exactly one argument, the input file, is required. The exit code is 1 on a bad argument
        // count or an exception, and 0 otherwise.
        if(argv.length != 1)
        {
            System.err.println("Missing fileName.");
            System.exit(1);
        }
        try
        {
            XLDLReader theApp = new XLDLReader(argv[0],true);
            if(theApp==null && (theApp.isBounds==null || theApp.dataSourceValid(null)))
			{
				theApp.makeIntBaseArray(0);
			}
        }
        catch(Exception e)
        {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    } // main

    /**
     * The workhorse.  Processes every Lattice element of the document.
     * @return truth value on success of this call
     */
    protected boolean processDoc()
    {
        Node child;
        //go to the tree with the purpose of getting everything
        for(child = doc.getDocumentElement().getFirstChild(); child !=null; child=child.getNextSibling())
        {
            if(!(child instanceof Element)) continue;
        	if(child.getNodeName().equals("Lattice"))
			{
        		processLattice(child);
			}
        }
		if (verbose)
		{
			System.out.println("final list of Lattices: " + getLattices());
		}
        return(true);
    } // processDoc

	/**
	* handle the processing of a Lattice.
     * @param n The node in the parse tree
	 */
	private void processLattice(Node n)
	{
		if (verbose)
		{
			System.out.println("  Processing Lattice Node: " + makeChildrenText(
				n.getAttributes().getNamedItem("latName")));
		}
		// Make the lattice builder.
		latticeBuilder = new LatticeBuilder(makeChildrenText(
			n.getAttributes().getNamedItem("latName")));
		// Duplicates are judged against lattices already added to latticeList, so the first
		// definition of a name wins. The discarded definition is never added to
		// latticeBuilderList, but it is still the current builder.
		if (nameExists(makeChildrenText(
			n.getAttributes().getNamedItem("latName"))))
		{
			System.err.print("Lattice: " + makeChildrenText(
				n.getAttributes().getNamedItem("latName")) + 
				" is a duplicate definition. Discarding this definition.");
			return;
		}
		// Process the inside of the lattice node.
		for(Node child = n.getFirstChild(); child != null; 
			child = child.getNextSibling())
        {
	           if(!(child instanceof Element)) continue;
			   if(child.getNodeName().equals("Geometry"))
			   {
				   processGeometry(child, "lattice");
			   }
			   else if(child.getNodeName().equals("Topology"))
			   {
				   processTopology(child);
				   // FDLGroups gathered while reading this Topology go to the builder right away.
				   // finalProcessFDLGroup then starts a new list, so groups never carry over into
				   // the next Topology or Lattice.
				   if (fdlGroupList != null && fdlGroupList.size() > 0)
				   {
					   finalProcessFDLGroup();
				   }
			   }
			   else if (child.getNodeName().equals("Approximator"))
			   {
				   processApproximator(child);
			   }
		}
		// Finish up.
		latticeBuilder.checkTopology();
		if (latticeBuilderList == null)
		{
			latticeBuilderList = new ArrayList();
		}
		// The builder is kept alongside the lattice it made, so it can be looked up by name later.
		latticeBuilderList.add(latticeBuilder);
		latticeList.add(latticeBuilder.makeLattice());
	}
	
	/* 
	 * Check if Lattice name exists. 
	 * @param newDSName - Lattice name to check against. 
	 * @return Returns true if duplicate name (false if its unique). 
	 */	 
	 
	public boolean nameExists(String newDSName) 
	{
		// defer the question to the latticeList. 
		return latticeList.nameExists(newDSName);
	} // nameExists
	
	/* 
	 * Adds a Lattice to the lattice Collection. 
	 * @param ls - the lattice to add. 
	 */ 
     
	public void addLattice(Lattice ls)
     {
	  if(verbose) System.out.println("ADDING Lattice: " + ls.getName());
	  // defer to the latticeList. 
	  getLattices().add(ls);
     } // addLattice
	
	/**
	 * Processes a <Geometry> element of the tree.
     * @param n The node in the parse tree
     * @param type topology or lattice
	 */
	private void processGeometry(Node n, String type)
	{
		if (verbose)
		{
			System.out.println("Processing a " + type + " geometry.");
		}
		String gType = makeChildrenText(n.getAttributes().getNamedItem("type")).
			trim();
		if (verbose)
		{
			System.out.println("Geometry type: " + gType);
		}
		// The type is compared ignoring case. The codes are 1 unstructured, 2 regular cell and 3
		// regular point. Any other value leaves the geometry type unset by this element.
		if (gType.toUpperCase().equals("UNSTRUCTURED_GEOMETRY"))
		{
			latticeBuilder.setGeometryType(1, type);
		}
		if (gType.toUpperCase().equals("REGULARCELL_GEOMETRY"))
		{
			latticeBuilder.setGeometryType(2, type);
		}
		if (gType.toUpperCase().equals("REGULARPOINT_GEOMETRY"))
		{
			latticeBuilder.setGeometryType(3, type);
		}
		// Process the partitioningDimensions.
		String partitioningDimensions = makeChildrenText(
			n.getAttributes().getNamedItem("partitioningDimensions")).trim();
		processPartitioningDimensions(partitioningDimensions, type);
			
		// Process all the children.
		Node child;
		for(child = n.getFirstChild(); child != null; child = child.getNextSibling())
		{
		   if(!(child instanceof Element)) continue;
		   if (child.getNodeName().equals("GBounds"))
		   {
			 processBounds(child, type);
		   }
		}	
	}

	/**
	 * handles the processing of a GBounds element from the tree, 
     * Looks for BoundsPair elements in order to create a pair of bounds
     * @param n The node in the parse tree
     * @param type topology or lattice
	 */
	private void processBounds(Node n, String type)
	{
		if(verbose) System.out.println("within processBounds.");
		Node child;
		// The axes are emptied at the start of each GBounds, so pairs from an earlier GBounds, or
		// from the other geometry type, are never mixed in.
		resetBoundsAxes();
		for(child=n.getFirstChild(); child!=null; child=child.getNextSibling())
		{
			if(!(child instanceof Element))
			{
				continue;
			}
			// Every element child is read as a BoundsPair whatever its name, and one lower and one
			// upper are added each time, so both vectors stay the same length.
			processBoundsPair(child);
		} 
		String nodeName = n.getNodeName();
		if(nodeName.equals("GBounds"))
		{
			processFinalGBounds(type);
		}
	}
	
	/**
	 * handles the processing of a BoundsPair element from the tree.
     * These are stored in a vector called lowerAxes and upperAxes
     * @param n The node in the parse tree
	 */
	private void processBoundsPair(Node n)
	{
		if(verbose) System.out.println("within processBoundsPair.");
		lowerAxes.addElement(
			makeChildrenFloat(n.getAttributes().getNamedItem("lower")));
		upperAxes.addElement(
			makeChildrenFloat(n.getAttributes().getNamedItem("upper")));
	}
	
	/**
	 * uses the indices from lowerAxes and upperAxes to create a GBounds object
     * It is created using 2 Point objects created using the calls to processBoundsPair
     * @param type topology or lattice
	 */
	private void processFinalGBounds(String type)
	{
		if(verbose) System.out.println("within processFinalGBounds.");
		// A GBounds with no BoundsPair children leaves the builder's bounds as they were.
		if(lowerAxes.size() < 1) return;
		if(verbose)
		{
			System.out.println("corner 1" + 
				new Point(vectorToFloatArray(lowerAxes)));
			System.out.println("corner 2: " + 
				new Point(vectorToFloatArray(upperAxes)));
		}
		// Each BoundsPair supplies one axis of both corners. For example, pairs (0,10) and (0,5)
		// give corners [0,0] and [10,5].
		latticeBuilder.setGBounds(new GBounds(vectorToFloatArray(lowerAxes), 
			vectorToFloatArray(upperAxes)), type);
	}
	
	/**
	 * Processes the "partitioning Dimensions" dimensions information,
	 * e.g. partitioningDimensions = "30 30 30", and passes it to the
	 * lattice builder as ISBounds.
     * @param partitionStr all the information from the element
     * @param type topology or lattice
	 */
	private void processPartitioningDimensions(String partitionStr, String type)
	{
		if(verbose)
		{
			System.out.println("within processPartitioningDimensions." +
				partitionStr);
		}
		// For example, "30 30 30" becomes {30, 30, 30}. A null result becomes a zero-length index
		// space, not a missing one.
		int[] partition = processArrayOfInt(partitionStr);
		if(partition == null)
		{
			partition = new int[0];
		}
		latticeBuilder.setISBounds(new ISBounds(
			new IntegerIndexSpaceID(partition)),type);
	}

    /**
     * makes an int[] of size size and set to 0 to represent a base
	 */
    private int[] makeIntBaseArray(int size)
	{
        int[] ret = null;
        // A size of zero or less gives null, not an empty array.
        if(size>0)
		{
            ret = new int[size];
            for(int i=0; i<size; i++)
			{
                ret[i] = 0;
			}
        }
        return ret;
    }

	/**
	 * resets the data members lowerAxes and upperAxes
	 */
	private void resetBoundsAxes()
	{
		lowerAxes = new Vector();
		upperAxes = new Vector();
	}

	/**
	* handle the processing of a Topology.
     * @param n The node in the parse tree
	 */
	private void processTopology(Node n)
	{
		if (verbose)
		{
			System.out.println("Processing a Topology.");
		}
		// Process the dimension.
		int dimensionality = Integer.parseInt(makeChildrenText(
			n.getAttributes().getNamedItem("dimensionality")).trim());
		if (verbose)
		{
			System.out.println("Dimension is " + dimensionality);
		}
		latticeBuilder.setDimensionality(dimensionality);
		// Process the body of the Topology.
		for(Node child = n.getFirstChild(); child != null; 
			child = child.getNextSibling())
        {
			if(!(child instanceof Element))
			{
				continue;
			}
			// Element names are matched ignoring case here. The codes are 2 rectilinear and 1
			// split unstructured. If both elements appear, the later one sets the type.
			if (child.getNodeName().toUpperCase().equals("RECTILINEARTOPOLOGY"))
			{
				latticeBuilder.setTopologyType(2);
				processRectlinearTopology(child);
			}
			if (child.getNodeName().toUpperCase().equals("SPLITUNSTRUCTUREDTOPOLOGY"))
			{
				latticeBuilder.setTopologyType(1);
				processSplitUnstructuredTopology(child);
			}
		}
	}
	
	/**
	* handle the processing of RectlinearTopology
	* @param n The node in the parse tree
	*/
	private void processRectlinearTopology(Node n)
	{
		if (verbose)
		{
			System.out.println("Processing a RectlinearTopology.");
		}
		// Process the body of the node.
		for(Node child = n.getFirstChild(); child != null; 
			child = child.getNextSibling())
        {
			if(!(child instanceof Element))
			{
				continue;
			}
			if (child.getNodeName().equals("DataSource"))
			{
				processDataSource(child);
			}
			if (child.getNodeName().equals("Geometry"))
			{
				processTopologyGeometry(child);
			}
		}
	}
	
	/**
	* handle the processing of DataSource
	* @param n The node in the parse tree
	*/
	private void processDataSource(Node n)
	{
		if (verbose)
		{
			System.out.println("    Processing DataSource: " + makeChildrenText(
				n.getAttributes().getNamedItem("dsName")) + " for fileName: " +	makeChildrenText(
				n.getAttributes().getNamedItem("fileName")));
		}
		// Check for a file name.
		if (makeChildrenText(n.getAttributes().getNamedItem("fileName")).length() > 0)
		{
			// Read in that file with the XddlReader.
			XDDLReader ddlReader = new XDDLReader(
				makeChildrenText(n.getAttributes().getNamedItem("fileName")), verbose);
			// Add the file's data to my current collection.
			if (ddlReader != null)
			{
				// The XDDL file is merged before dsName is looked up, so the named DataSource may
				// be one defined in that same file. A reader built without a collection has a null
				// dsList, so it takes over the file's collection.
				if (dsList != null)
				{
					dsList.merge(ddlReader.getDataSources());
				}
				else
				{
					dsList = ddlReader.getDataSources();
				}
			}
		}

		String dsName = makeChildrenText(n.getAttributes().getNamedItem("dsName"));
		if (dsName != null)
		{
			if (getDataSources() != null)
			{
				rootDS = getDataSources().getDataSource(dsName);
				latticeBuilder.setTopologyDS(rootDS);
			}
			else
			{
				System.err.println("Root DataSource: " +
					dsName + " not found in DataSource Collection");
			}
		}
		else
		{
			System.err.println("Lattice: " + latticeBuilder.getName() + 
				" has no data source specified");
		}
	}
	
	/**
	 * Always reports the given DataSource as valid.
     * @param ddl reader of the DataSource
     * @return truth value of the validity
	 */
	private boolean dataSourceValid(XDDLReader ddl)
	{
		// Maybe we want to eliminate this method, what was its point anyway?
        return true;
	} // end of dataSourceValid

	/**
	 * Processes a <Topology Geometry ... element of the tree.
     * @param n Node in the parse tree
	 */
	private void processTopologyGeometry(Node n)
	{
		if (verbose)
		{
			System.out.println("Processing Topology Geomentry");
		}
		// It looks just the same as a <Geometry ...
		processGeometry(n, "topology");
	}
	
	/**
	 * Process a SplitUnstructuredTopology
     * @param n Node in the parse tree
	 */
	private void processSplitUnstructuredTopology(Node n)
	{
		if (verbose)
		{
			System.out.println("Processing a SplitUnstructuredTopology.");
		}
		// The three record specs are read the same way. Each is parsed as a list of ints and given
		// to the builder only if parsing succeeds.
		int[] axis = null;
		// Process the vertexIndicesRecordSpec.
		String rsString = makeChildrenText(n.getAttributes().getNamedItem("vertexIndicesRecordSpec")).trim();
		if (rsString != null)
		{
			axis= processArrayOfInt(rsString);
		}
		// If the spec cannot be parsed, the builder keeps its previous spec. This message is
		// printed even when not verbose.
		if (axis != null)
		{
			latticeBuilder.setVertexIndicesRecordSpec(new RecordSpec(axis));
		}
		else
		{
			System.out.println("vertexIndicesRecordSpec" + " is null");
		}
		if (verbose)
		{
			System.out.println("vertexIndicesRecordSpec" + " is " + rsString);
		}
		// The array is cleared so a spec that fails to parse never reuses the previous spec's
		// array.
		axis = null;
		// Process the coordinateRecordSpec.
		rsString = makeChildrenText(n.getAttributes().getNamedItem("coordinateRecordSpec")).trim();
		if (rsString != null)
		{
			axis= processArrayOfInt(rsString);
		}
		if (axis != null)
		{
			latticeBuilder.setCoordinateRecordSpec(new RecordSpec(axis));
		}
		else
		{
			System.out.println("coordinateRecordSpec" + " is null");
		}
		if (verbose)
		{
			System.out.println("coordinateRecordSpec" + " is " + rsString);
		}
		axis = null;
		// Process the dataRecordSpec.
		rsString = makeChildrenText(n.getAttributes().getNamedItem("dataRecordSpec")).trim();
		if (rsString != null)
		{
			axis= processArrayOfInt(rsString);
		}
		if (axis != null)
		{
			latticeBuilder.setDataRecordSpec(new RecordSpec(axis));
		}
		else
		{
			System.out.println("dataRecordSpec" + " is null");
		}
		if (verbose)
		{
			System.out.println("dataRecordSpec" + " is " + rsString);
		}
		// Process the pointInfoFDLFileName
		String tmp = makeChildrenText(n.getAttributes().getNamedItem("pointInfoFDLFileName")).trim();
		// The file name is passed on even when the attribute text is empty.
		latticeBuilder.setPointInfoFDLFileName(tmp);
		if (verbose)
		{
			System.out.println("pointInfoFDLFileName is " + latticeBuilder.getPointInfoFDLFileName());
		}
		// Process the vIndicesFDLFileName
		tmp = makeChildrenText(n.getAttributes().getNamedItem("vIndicesFDLFileName")).trim();
		latticeBuilder.setVIndicesFDLFileName(tmp);
		if (verbose)
		{
			System.out.println("vIndicesFDLFileName is " + latticeBuilder.getVIndicesFDLFileName());
		}
		// Process the coordinateFDLFileName
		tmp = makeChildrenText(n.getAttributes().getNamedItem("coordinateFDLFileName")).trim();
		latticeBuilder.setCoordinateFDLFileName(tmp);
		if (verbose)
		{
			System.out.println("coordinateFDLFileName is " + latticeBuilder.getCoordinateFDLFileName());
		}
		// Process the rest of the elements.
		for(Node child = n.getFirstChild(); child != null; 
			child = child.getNextSibling())
        {
				if(!(child instanceof Element))
				{
					continue;
				}
				if (child.getNodeName().equals("FDLGroup"))
				{
					processFDLGroup(child);
				}
				if (child.getNodeName().equals("Geometry"))
				{
					processTopologyGeometry(child);
				}
		} // end of for loop
	}
	
	/**
	 * Process a FDLGroup
     * @param n Node in the parse tree
	 */
	private void processFDLGroup(Node n)
	{
		if (verbose)
		{
			System.out.println("Processing a FDLGroup.");
		}
		FDLGroup fdlGroup = new FDLGroup();
		// Process the VertexIndicesFileName.
		fdlGroup.vertexIndicesFileName = 
			makeChildrenText(n.getAttributes().getNamedItem("vertexIndicesFileName")).trim();
		// Process the CoordinateFileName
		fdlGroup.coordinateFileName = makeChildrenText(n.getAttributes().
			getNamedItem("coordinateFileName")).trim();
		// Process the DataFileName
		fdlGroup.dataFileName = makeChildrenText(n.getAttributes().
			getNamedItem("dataFileName")).trim();
		if (verbose)
		{
			System.out.println("vertexIndicesFileName is " + fdlGroup.vertexIndicesFileName);
			System.out.println("coordinateFileName is " + fdlGroup.coordinateFileName);
			System.out.println("dataFileName is " + fdlGroup.dataFileName);
		}
		// The list is created again if it is null, so groups can be added at any time.
		if (fdlGroupList == null)
		{
			fdlGroupList = new ArrayList();
		}
		fdlGroupList.add(fdlGroup);
	} // end of processFDLGroup method

	/** 
	 * passes the collected FDLGroups to the lattice builder and
	 * empties the list
	 */
	private void finalProcessFDLGroup()
	{
		if (fdlGroupList != null)
		{
			int size = fdlGroupList.size();
			if (size > 0)
			{
				// The groups are copied into a typed array in document order. The builder receives
				// that array, so replacing the list afterwards does not affect it.
				FDLGroup[] fdlGroupArray = new FDLGroup[size];
				for (int i = 0; i < size; i++)
				{
					fdlGroupArray[i] = (FDLGroup)fdlGroupList.get(i);
				}
				latticeBuilder.setFDLGroup(fdlGroupArray);
				// Empty out the ArrayList.
				fdlGroupList = new ArrayList();
			}
		}
	}
	
	/**
	 * processes an approximator
     * @param n Node in the parse tree
	 */
	private void processApproximator(Node n)
	{
		if (verbose)
		{
			System.out.println("Processing an approximator.");
		}
		if (makeChildrenText(n.getAttributes().getNamedItem("type")).
			equalsIgnoreCase("AreaTriangleApproximator"))
		{
			// The type is compared ignoring case. Any other type, including a missing one, selects
			// approximator 1.
			latticeBuilder.setApproximatorType(2);
		}
		else
		{
			latticeBuilder.setApproximatorType(1);
		}
	}

    /**
	 * return the name of the root DataSource
     * @return the name referred to above
	 */
    public String getDSName()
    {
       return(rootDS.getName()); 
    }

	/**
	 * gets the latticeBuilderList (one latticeBuilder for each Lattice) 
     * @return latticeBuilderList
	 */
	public ArrayList getLatticeBuilders()
	{
		return (latticeBuilderList);
	}

	/**
	 * gets the lattice builder defined by this script
     * @return currentLatticeBuilder 
	 */
	public LatticeBuilder getCurrentLatticeBuilder()
	{
		// This is the builder for the last Lattice element read, including one discarded as a
		// duplicate.
		return(latticeBuilder);
	}
    
	/**
	 * gets the lattice builder defined by this script by name
     * @return the lattice builder with that name, or null if there is none
	 */
	public LatticeBuilder getLatticeBuilder(String name)
	{
		LatticeBuilder lb = null;
		if ((latticeBuilderList != null) && !latticeBuilderList.isEmpty())
		{
			int size = latticeBuilderList.size();
			for (int i = 0; i < size; i++)
			{
				LatticeBuilder tmp = (LatticeBuilder)latticeBuilderList.get(i);
				// Returns the first builder with the name, or null. Builders for duplicate names
				// never enter the list, so at most one matches.
				if (tmp.getName().equals(name))
				{
					lb = tmp;
					break;
				}
			}
		}
		return(lb);
	}
	
    /**
     * @return the latticeList
     */
    public LatticeCollection getLattices()
    {
        return latticeList;
    }
    
    /**
	 * gets the DataSourceCollection referenced in this script
     * @return dsList
	 */
    public DataSourceCollection getDataSources()
    {
        return (dsList);
    }
} // XLDLReader
