package edu.lormedex.sdb.lattice;

import edu.lormedex.sdb.common.IllegalArgumentError;
import edu.lormedex.sdb.common.RecordSpec;
import edu.lormedex.sdb.datasource.DataSource;
import edu.lormedex.sdb.datasource.ISBounds;

/**
 * Constructs a lattice.
 **/
public class LatticeBuilder
{
    /***********************************************************************
     * Private members:                                                    *
     ***********************************************************************/
    /**
     * Lattice collection.
     **/
	protected LatticeCollection latticeList;
    /**
     * Name of the lattice being defined.
     **/
    private String name;
    /**
     * The topology DataSource describes how lattice elements are linked
     * together to form higher-dimensional structures.
     **/
    private DataSource topologyDS;
    /**
     * The bounds of the volume in the geometry space that the hypercube
     * occupies.
     **/
	private GBounds latticeGBounds;
    /**
     * The lattice and its topology each keep their own bounds and geometry type. checkTopology can
     * copy the lattice values into the topology ones.
     */
    private ISBounds latticeISBounds;
	private GBounds topologyGBounds;
	private ISBounds topologyISBounds;
    /**
     * The encoding of point positions in the geometry space for the hypercube.
     **/
    private int latticeGeometryType;
	private int topologyGeometryType;
    
    /**
     * Geometry type codes. makeGeometry treats DEFAULT_GEOMETRY the same as REGULARPOINT_GEOMETRY
     * and returns null for any code outside these four.
     */
    public static final int DEFAULT_GEOMETRY = 0;
    public static final int UNSTRUCTURED_GEOMETRY = 1;
    public static final int REGULARCELL_GEOMETRY = 2;
    public static final int REGULARPOINT_GEOMETRY = 3;
    /**
     * The RecordSpec of the records that specify a a finite volume element.
     **/
    private RecordSpec vertexIndicesRecordSpec;
    /**
     * The record specification of point locations in a finite volume element.
     * Describes the coordinate DataSource of the finite volume element.
     **/
    private RecordSpec coordinateRecordSpec;
    /**
     * The data record specification of the hypercube.
     **/
	 private RecordSpec dataRecordSpec;
	 

    /**
     * Old file names are used when specifying an unstructured topology.
     **/
    private String pointInfoFDLFileName;
    /**
     * makeTopology passes pointInfoFDLFileName and vIndicesFDLFileName to
     * SplitUnstructuredTopology only when topologyType is UNSTRUCTURED_TOPOLOGY.
     */
    private String vIndicesFDLFileName;
    private String coordinateFDLFileName;

	// New file names are used when specifying a coordinate list
    private FDLGroup[] fdlGroupArray;

    /**
     * Approximator type.
     **/
    private int approximatorType;
    
    /**
     * Approximator codes. DEFAULT_APPROXIMATOR and ARRAY_APPROXIMATOR both build an
     * ArrayApproximator.
     */
    public static final int DEFAULT_APPROXIMATOR = 0;
    public static final int ARRAY_APPROXIMATOR = 1;
    public static final int AREA_TRIANGLE_APPROXIMATOR = 2;
	     
    /**
     * Dimensionality of the lattice topology.
     **/
    private int dimensionality;
    /**
     * Topology type.
     **/
    private int topologyType;
    
	 /**
	  * Topology codes. DEFAULT_TOPOLOGY builds the same RectilinearTopology as
	  * RECTILINEAR_TOPOLOGY.
	  */
	 public static final int DEFAULT_TOPOLOGY = 0;
    public static final int UNSTRUCTURED_TOPOLOGY = 1;
    public static final int RECTILINEAR_TOPOLOGY = 2;

	 protected boolean discardFlag;
    
    /***********************************************************************
     * Public interfaces:                                                  *
     ***********************************************************************/


    /**
     * Constructor for a lattice builder.
     * 
     * @param n
     *            The name of the lattice.
     **/
    public LatticeBuilder(String n)
    {
        name = n;
        
		  // A null value means "not set". checkTopology copies lattice values only while both
		  // topology bounds are still null.
		  topologyGBounds = null;
		  topologyISBounds = null;
		  latticeGBounds = null;
        latticeISBounds = null;
    }

    /**
     * Sets the name of this LatticeBuilder.
     * 
     * @param s
     *            The String to which the name should be set.
     **/
    public void setName(String s)
    {
        name = s;
    }

    /**
     * @return The name of this LatticeBuilder.
     **/
    public String getName()
    {
        return name;
    }
    /**
     * Accessor function that sets the topology DataSource.
     * 
     * @param ds
     *            The DataSource to be used as the topology for the created lattice.
     * @return void
     **/
    public void setTopologyDS(DataSource ds)
    {
        // A null DataSource is reported but still stored, so a rectilinear topology is then built
        // from a null DataSource.
        if (ds == null)
            System.err.println("Lattice: " + getName() + " Topology DataSource: has not been specified");
        topologyDS = ds;
    }

    /**
     * Accessor funcition that sets the type of Approximator that will be used by the builder to create
     * a lattice.
     * 
     * @param t
     *            The type of Approximator constructor.
     * @return void
     **/
    public void setApproximatorType(int t)
    {
        approximatorType = t;
    }

    /**
     * @return The type of Approximator constructor.
     **/
    public int getApproximatorType()
    {
        return approximatorType;
    }

    /**
     * @return The newly constructed Approximator.
     **/
    private Approximator makeApproximator()
    {
        // Stays null when approximatorType matches none of the cases.
        Approximator retVal = (Approximator) null;
        switch (approximatorType)
        {
        case DEFAULT_APPROXIMATOR:
        case ARRAY_APPROXIMATOR:
            retVal = new ArrayApproximator();
            break;
        case AREA_TRIANGLE_APPROXIMATOR:
            retVal = new AreaTriangleCellApproximator();
            break;
        }

        return retVal;
    }

    /**
     * Sets the type of Topology that will be used by the builder to create a lattice.
     * 
     * @param t
     *            The type of Topology.
     * @return void
     **/
    public void setTopologyType(int t)
    {
        topologyType = t;
    }

    /**
     * @return The type of Topology used by this builder.
     **/
    public int getTopologyType()
    {
        return topologyType;
    }

    /**
     * Sets the dimensionality of the topology.
     * 
     * @param t
     *            The dimensionality of the Topology.
     * @return void
     **/
    public void setDimensionality(int t)
    {
        dimensionality = t;
    }

    /**
     * @return The dimensionality of the topology.
     **/
    public int getDimensionality()
    {
        return dimensionality;
    }

    /**
     * Sets the RecordSpec of the vertex indices unique to each finite volume element of the lattice.
     * 
     * @param rs
     *            The new RecordSpec.
     * @return void
     **/
    public void setVertexIndicesRecordSpec(RecordSpec rs)
    {
        vertexIndicesRecordSpec = rs;
    }

    /**
     * @return The RecordSpec of the vertex indices.
     **/
    public RecordSpec getVertexIndicesRecordSpec()
    {
        return vertexIndicesRecordSpec;
    }

    /**
     * Sets the RecordSpec for unique points in each finite volume element of the lattice.
     * 
     * @param rs
     *            The new RecordSpec.
     * @return void
     **/
    public void setCoordinateRecordSpec(RecordSpec rs)
    {
        coordinateRecordSpec = rs;
    }

    /**
     * @return The RecordSpec of the dimensional point locations.
     **/
    public RecordSpec getCoordinateRecordSpec()
    {
        return coordinateRecordSpec;
    }

    /**
     * Sets the RecordSpec for data values in each finite volume element.
     * 
     * @param rs
     *            The new RecordSpec.
     * @return void
     **/
    public void setDataRecordSpec(RecordSpec rs)
    {
			dataRecordSpec = rs;
    }

    /**
     * @return The RecordSpec of the data being encoded.
     **/
    public RecordSpec getDataRecordSpec()
    {
        return dataRecordSpec;
    }
    
	 public void setFDLGroup(FDLGroup[] fdlGroup)
	 {
		 fdlGroupArray = fdlGroup;
	 }
	 
	 public String getVertexFileIndicesName(int i)
	 {
		 // i must be a valid index into fdlGroupArray. Null is returned only when no group array
		 // has been set.
		 if (fdlGroupArray != null)
			 return(fdlGroupArray[i].vertexIndicesFileName);
		 else return(null);
	 }
	 
	 public String getCoordinateFileName(int i)
	 {
		 if (fdlGroupArray != null)
			 return(fdlGroupArray[i].coordinateFileName);
		 else return(null);
	 }
	 
	 public String getDataFileName(int i)
	 {
		 if (fdlGroupArray != null)
			 return(fdlGroupArray[i].dataFileName);
		 else return(null);
	 }
	 
    public void setPointInfoFDLFileName(String name)
    {
        pointInfoFDLFileName = name;
    }

    public String getPointInfoFDLFileName()
    {
        return pointInfoFDLFileName;
    }

    public void setVIndicesFDLFileName(String name)
    {
        vIndicesFDLFileName = name;
    }

    public String getVIndicesFDLFileName()
    {
        return vIndicesFDLFileName;
    }

    public void setCoordinateFDLFileName(String name)
    {
        coordinateFDLFileName = name;
    }

    public String getCoordinateFDLFileName()
    {
        return coordinateFDLFileName;
    }

    /**
     * @return The newly constructed Topology.
     **/
	 private Topology makeTopology()
	 {
		 Topology retVal = (Topology) null;
		 
		 // The rectilinear case honours topologyGeometryType through makeGeometry. The
		 // unstructured case always builds an UnstructuredGeometry from the topology bounds,
		 // whatever that type is. An unknown topologyType yields null.
		 switch (topologyType)
		 {
			 case DEFAULT_TOPOLOGY:
			 case RECTILINEAR_TOPOLOGY:
			 retVal = new RectilinearTopology(topologyDS, 
															 makeGeometry("topology"));
			 break;
			 
			 case UNSTRUCTURED_TOPOLOGY:
			 retVal = new SplitUnstructuredTopology(pointInfoFDLFileName, 
															vIndicesFDLFileName,
															new UnstructuredGeometry(topologyISBounds, topologyGBounds), 
															dimensionality);
			 break;
		 }

		 return (retVal);
	 }



    /**
     * Sets the geometric bounds of the created lattice or of its topology to b.
     * 
     * @param b
     *            The new geometric bounds.
     * @param type
     *            "lattice" or "topology".
     * @return void
     **/
	 
	 // Add check if the type is valid
    public void setGBounds(GBounds b, String type)
    {
		 // type must be non-null. Strings other than "lattice" or "topology" change nothing, and a
		 // null b leaves both bounds unchanged.
		 if (b != null)
		 {
			 if (type.equals("lattice"))
				latticeGBounds = b;
			 else if (type.equals("topology"))
				topologyGBounds = b;
		 }
		 else
			new IllegalArgumentError(1, 
				"LatticeBuilder.setLatticeGBounds() was passed a null reference");
    }

    /**
     * Same rules as setGBounds: type must be non-null, unknown type strings are ignored, and a
     * null b changes nothing.
     */
    public void setISBounds(ISBounds b, String type)
	 {
		 if (b != null)
		 {
			 if (type.equals("lattice"))
				latticeISBounds = b;
			 else if (type.equals("topology"))
				topologyISBounds = b;
		 }
		 else
			new IllegalArgumentError(1, 
				"LatticeBuilder.setTopologyBounds() was passed a null reference");
	 }
	 
	 public ISBounds getLatticeISBounds()
	 {
		return latticeISBounds;
	 }
		
	 public ISBounds getTopologyISBounds()
	 {
		return topologyISBounds;
	 }

    /**
     * @return The geometric bounds of the created lattice.
     **/
    public GBounds getLatticeGBounds()
	 {
		return latticeGBounds;
	 }
		
	 /**
     * @return The geometric bounds of the topology.
     **/
    public GBounds getTopologyGBounds()
	 {
		return topologyGBounds;
	 }
		
	 /**
     * @return The geometric encoding type.
     **/
    public int getLatticeGeometryType()
    {
        return latticeGeometryType;
    }
    /**
     * @return The geometric encoding type.
     **/
    public int getTopologyGeometryType()
	 {
		return topologyGeometryType;
	 }
    
	 /**
     * Sets the geometric encoding type of the lattice or of its topology.
     **/
    
	 // Add check for validity
	 public void setGeometryType(int gtype, String type)
    {
		// Two independent tests, so a type other than "lattice" or "topology" changes nothing.
		if (type.equals("lattice"))
			latticeGeometryType = gtype;
		if (type.equals("topology"))
			topologyGeometryType = gtype;
    }

	 /*
	  * If no bounds and geometric types specified for Topology,
	  * default to same as Lattice
	  */
    
	 public void checkTopology()
	 {
		// Copies only when both topology bounds are null. If either one was set, nothing is
		// copied, including the geometry type. The copies are references, so topology and lattice
		// share the same bounds objects. This must run after the lattice values are set and before
		// makeLattice, because makeTopology reads the topology fields directly.
		if (topologyGBounds == null && topologyISBounds == null)
			{
				topologyGBounds = latticeGBounds;
				topologyISBounds = latticeISBounds;
				topologyGeometryType = latticeGeometryType;
			}
	 }

     
    /**
     * @return The newly constructed Geometry.
     **/
	 private Geometry makeGeometry(String type)
	 {
		 // Default type is RegularPoint
		 int gType = DEFAULT_GEOMETRY;
		 
		 ISBounds isBounds = (ISBounds) null;
		 GBounds gBounds = (GBounds) null;
		 
		 // An unknown type string keeps DEFAULT_GEOMETRY with null bounds, which yields a
		 // RegularPointGeometry built from nulls.
		 if (type.equals("lattice"))
            {
				gType = latticeGeometryType;
				isBounds = latticeISBounds;
				gBounds = latticeGBounds;
            }
		 if (type.equals("topology"))
			{
				gType = topologyGeometryType;
				isBounds = topologyISBounds;
				gBounds = topologyGBounds;
			}
			
		 switch (gType)
		 {
			 case DEFAULT_GEOMETRY:
			 case REGULARPOINT_GEOMETRY:
			 return new RegularPointGeometry(isBounds, gBounds);
			 
			 case REGULARCELL_GEOMETRY:
			 return new RegularCellGeometry(isBounds, gBounds);
			 
			 case UNSTRUCTURED_GEOMETRY:
			 return new UnstructuredGeometry(isBounds, gBounds);
		 }
		 
		 // Reached only for a geometry code outside the four constants.
		 return (Geometry) null;
	 }

    /**
     * @return A newly constructed Lattice.
     **/
    public Lattice makeLattice()
    {
        // Java evaluates arguments left to right, so the topology is built before the lattice
        // geometry and the approximator. Either may be null for an unrecognised type code.
        return new Lattice(getName(), makeTopology(), makeGeometry("lattice"), makeApproximator());
    }

    /**
     * Prints out a String describing this lattice.
     **/
    public String toString()
    {
        String s = "LatticeBuilder name: ";
        s += getName();
        s += " Approx: " + approximatorType;
        return s;
    }
}
