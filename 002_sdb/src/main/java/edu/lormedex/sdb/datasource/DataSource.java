package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Globals;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.common.SDBError;
import edu.lormedex.sdb.common.Values;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A named data collection that starts inactive. The static create methods choose the concrete
 * subclass from an FDL descriptor or a DDL file, and they attach the descriptor to the result.
 */
public abstract class DataSource extends DataCollection {

  protected String        name;
  protected String        wsName;
  protected boolean       isActivated = false;
  protected FDLDescriptor fdlDescriptor = null;

  /**
   * Creates a DataSource that only has a name; bounds and record descriptor
   * are left to subclasses.
   */
  protected DataSource(String dsname) {
    this.name = dsname;
  }

  protected DataSource(String aname, RecordDescriptor r, ISBounds db) {
    super(db, r);
    name = aname;
  }

  /**
   * Uses a single-field record descriptor.
   */
  protected DataSource(String aname, ISBounds db) {
    // The default record descriptor has a single field, named "f".
    this(aname, new RecordDescriptor("f"), db);
  }

  /**
   * Additional constructor; used as a convenience
   */
  protected DataSource(DataSource ds) {
    // Takes the name, record descriptor and bounds from ds. Its activation flag and FDL descriptor
    // are not carried over, so the new source starts inactive with no descriptor.
    this(ds.name, ds.recordDesc, ds.bounds);
  }

  /**
   * Prepares the DataSource for retrieval of values, etc.
   */
  public void activate() {
    this.isActivated = true;
  }

  /**
   * Declare this DataSource to be no longer in use. Derived classes might want
   * to override this, but should be sure to invoke super.deactivate().
   */
  public void deactivate() {
    isActivated = false;
  }

  public final boolean isActivated() {
    return this.isActivated;
  }

  /**
   * A wrapper method to indicate that checkActivated is expected
   * to immediately test the isActivated flag, but may
   * behave like it always yields true
   */
  protected final void checkActivated() {
    // An inactive source does not stop the caller. An SDBError with code 2 is constructed, and
    // then the source activates itself, so execution always continues with the source active.
    if (!isActivated()) {
      new SDBError(2,"Implicit activate() of "+this.name);
      activate(); // May want toss an Exception instead--this is misleading
    }
  }

  public String getName() {
    return name;
  }


  public Values getValues() {
    // Reads a block over the source's own full bounds and returns its values.
    DataBlock map=this.subblock(this.bounds);
    return map.getValues();
  }

  /**
   * Both branches give an IntegerIndexSpaceID built from id, so the result does not depend on the
   * bounds.
   */
  public IndexSpaceID copyBestID(IndexSpaceID id) {
    if (bounds == null)
      return new IntegerIndexSpaceID(id);
    else
      return new IntegerIndexSpaceID(id);
    }

  /**
   * Each datum is followed by a tab. It then gets one newline for each axis, from the last axis
   * down to axis 1, that is at its upper bound. A point at the upper bound on the last two axes
   * gets two newlines; axis 0 never adds one.
   */
  public String dumpData() {
    int d=dim();
    ISIterator iter=new ISIterator(bounds);
    String retVal=new String();
    for (iter.init();iter.valid();iter.next()) {
      retVal+=""+datum(iter)+"\t";
      for (int i=d-1;i>0&&iter.getCoord(i)==bounds.copyUpper().getCoord(i);i--)
	retVal+="\n";
    }
    return retVal;
  }



  public String toString(){
    return this.toString("");
  }

  public String toString(String indent){
    // Field lines carry the given indent, and the record descriptor is nested one
    // Globals.toStringIndent deeper.
    String indent2=indent+Globals.toStringIndent;
    StringBuffer result=new StringBuffer();

    result.append(indent+"DataSource:\n");
    result.append(indent+"name="+name);
    result.append("\n");
    result.append(indent+"dimensionality=");
    result.append(this.dimensionality);
    result.append("\n");
    result.append(indent+"bounds=");
    result.append(this.bounds);
    result.append("\n");
    result.append(indent+"number of attributes=");
    result.append(this.numAttributes);
    result.append("\n");
    result.append(indent+"recordDescriptor=");
    result.append(this.recordDesc.toString(indent2));
    result.append("\n");

      return new String(result);
    }

  /**
   * Only bounds and record descriptor are compared. Two sources with different names but the same
   * shape are equal.
   */
  public boolean equals(Object o) {
    if (!(o instanceof DataSource))
      return false;
    DataSource d=(DataSource)o;
    return (bounds.equals(d.bounds)&&recordDesc.equals(d.recordDesc));
   }

    public final static DataSource create(String dsName, String xmlFile){

	// Any name ending in "ddl" is read as DDL, and in that branch dsName is not used. Every other
	// file is parsed as FDL.
	if(xmlFile.endsWith("ddl")){	    
	    XDDLReader ddlReader = new XDDLReader(xmlFile);
	    DataSource[] allDS=ddlReader.getAllPublicDS();
	    if(allDS==null){
		new SDBError(0,"DDL file has no specified 'root';  cannot be used to create a DataSource.");
	    }		
	    else if(allDS.length==0){
		new SDBError(0,"DDL file has no specified 'root';  cannot be used to create a DataSource.");
	    }		
	    else {
		// Several roots only produce an SDBError; the first root is still the one returned.
		if (allDS.length>1)
		    new SDBError(2,
				 "DDL file has "+allDS.length+" 'roots'; "+
				 " first one chosen; may not be correct.");
	    }
	    return allDS[0];
	}
	else{
	    FDLDescriptor fdld = FDLDescriptor.create(xmlFile);
	    return create(dsName, fdld);
	}
    }// create

    public final static DataSource create(String dsName, String fdlfile, String fileServerURL){

      // Read an XML file into a FDLDescriptor
	FDLDescriptor fdld = FDLDescriptor.create(fdlfile);
	return createRemote( dsName, fdld, fileServerURL);
    }// create


    /**
     * Always builds a RemoteBFDS, whatever the scheme of the data file URL. The file server URL is
     * passed separately from the data file URL.
     */
    public final static DataSource createRemote(String dsName, FDLDescriptor fdld, String fileServerURL){
	// Get relevant meta data from the FDLDescriptor
	ISBounds dsBounds = fdld.getBounds();
	RecordDescriptor dsRecordDescriptor = fdld.getRecordDescriptor();
	DataSource ds = null;

	AxisOrdering dsOrdering = fdld.getAxisOrdering();
	String dsFilename = fdld.getDataFileURL();

	ds = new RemoteBFDS(dsName, dsRecordDescriptor, dsBounds, dsOrdering, dsFilename, fileServerURL);
	// Constructors leave fdlDescriptor null, so every factory sets it on the result.
	ds.fdlDescriptor = fdld;
	return ds;
    }// createRemote

    public final static DataSource createRemote(String dsName, String fdlfile, String fileServerURL){

      // Read an XML file into a FDLDescriptor
	FDLDescriptor fdld = FDLDescriptor.create(fdlfile);
	return createRemote( dsName, fdld, fileServerURL);
    }// createRemote


    public final static DataSource createRemoteUDP(String dsName, FDLDescriptor fdld, String fileServerURL){
	// Get relevant meta data from the FDLDescriptor
	ISBounds dsBounds = fdld.getBounds();
	RecordDescriptor dsRecordDescriptor = fdld.getRecordDescriptor();
	DataSource ds = null;

	AxisOrdering dsOrdering = fdld.getAxisOrdering();
	String dsFilename = fdld.getDataFileURL();

	ds = new RemoteUDPClient(dsName, dsRecordDescriptor, dsBounds, dsOrdering, dsFilename, fileServerURL);
	ds.fdlDescriptor = fdld;
	return ds;
    }// createRemoteUDP

    public final static DataSource createRemoteUDP(String dsName, String fdlfile, String fileServerURL){

      // Read an XML file into a FDLDescriptor
	FDLDescriptor fdld = FDLDescriptor.create(fdlfile);
	// createRemoteDataSourceUDP only reorders the arguments for createRemoteUDP, so this path also
	// ends in a RemoteUDPClient.
	return createRemoteDataSourceUDP (fdld, dsName, fileServerURL);
    }// createRemoteUDP

  public final static DataSource createRemoteDataSourceUDP(FDLDescriptor fdld, 
							   String dsName, 
							   String fileServerURL){
      return createRemoteUDP(dsName, fdld, fileServerURL);


  } // createRemoteDataSourceUDP

    public final static DataSource createRemoteClient(String dsName, FDLDescriptor fdld, String fileServerURL){
      // The concrete class is chosen by the URL scheme in createRemoteDataSource.
      return createRemoteDataSource(dsName, fdld, fileServerURL);
    } 

    public final static DataSource createRemoteClient(String dsName, String fdlfile, String fileServerURL){
      // Read an XML file into a FDLDescriptor
      FDLDescriptor fdld = FDLDescriptor.create(fdlfile);
      return createRemoteClient( dsName, fdld, fileServerURL);
    }// createRemoteClient


    public final static DataSource createRemoteDataSource(String dsName, 
							  String fdlfile, 
							  String fileServerURL){
      // Read an XML file into a FDLDescriptor
      FDLDescriptor fdld = FDLDescriptor.create(fdlfile);
      return createRemoteDataSource( dsName, fdld, fileServerURL);
    }// createRemoteDataSource
  
  
    public final static DataSource createRemoteDataSource(String dsName, FDLDescriptor fdld, String fileServerURL){
     // Get relevant meta data from the FDLDescriptor
      ISBounds dsBounds = fdld.getBounds();
      RecordDescriptor dsRecordDescriptor = fdld.getRecordDescriptor();
      AxisOrdering dsOrdering = fdld.getAxisOrdering();
      String dsURL = fdld.getDataFileURL();
      URI remoteSourceURI = null;
      try {
	
	remoteSourceURI = new URI(fdld.getDataFileURL());
      }
      catch(java.lang.NullPointerException npe){
	npe.printStackTrace();
      }
      catch(java.net.URISyntaxException userror){
	userror.printStackTrace();
      }

      // "sudp" in any case goes through createRemoteUDP. "udt", "tcp" and "udp" give a
      // GraniteRemoteClient, which does not receive fileServerURL.
      String scheme = (remoteSourceURI == null) ? null : remoteSourceURI.getScheme();

      DataSource ds = null;

      if ("sudp".equalsIgnoreCase(scheme)) {
	ds = createRemoteUDP(dsName, fdld, fileServerURL);
      }
      else if("udt".equalsIgnoreCase(scheme) || 
	      "tcp".equalsIgnoreCase(scheme) || 
	      "udp".equalsIgnoreCase(scheme)){
	ds = new GraniteRemoteClient(dsName, dsRecordDescriptor, dsBounds, 
				     dsOrdering, dsURL, "foobar");
      }

      if (ds != null)
        ds.fdlDescriptor = fdld;


      return ds;
      } // createRemoteDataSource

    /**
     * The checks run in this order: an "@" prefix, then a remote URL prefix, then the file type.
     * An earlier match returns before the later checks run.
     */
    public final static DataSource create( String dsName, FDLDescriptor fdld){
	// Get relevant meta data from the FDLDescriptor
	ISBounds dsBounds = fdld.getBounds();
	RecordDescriptor dsRecordDescriptor = fdld.getRecordDescriptor();
	DataSource ds = null;
	
	AxisOrdering dsOrdering = fdld.getAxisOrdering();
	String dsFilename = fdld.getDataFileString();
	    
	// read data from multiple files (using @filename*.spc notation as shortcut)
	if (dsFilename.startsWith("@")){
	    // build multi-resource data source
	    fdld.setDataFileURL(dsFilename.substring(1));
	    // The leading "@" is stripped before MRDataSource reads the descriptor, so "@part*.spc"
	    // becomes the data file URL "part*.spc".
	    ds = new MRDataSource(dsName, fdld);
	    return ds;
	} // if @


	String dsURL = fdld.getDataFileURL();
	// "sudp" is matched without "://". The data URL itself is passed as the file server URL.
	if(dsURL.startsWith("sudp") || dsURL.startsWith("udp://") || dsURL.startsWith("udt://") || dsURL.startsWith("tcp://")){
	    return createRemoteDataSource( dsName, fdld, dsURL);
	} // if

	// File type names are matched exactly and case-sensitively: "ascii" or "binary".
	if ( fdld.getDataFileType().equals("ascii")){
	    ds = new TextFileDataSource(dsName, dsRecordDescriptor, dsBounds, dsOrdering, dsFilename);
	}// if ascii
		
	else if ( fdld.getDataFileType().equals("binary")){
	    int fieldLayout = fdld.getFieldLayout();

	    if (fdld.isChunkedFileFormat()) {
	      // get the chunksize,partitioning space bounds  from fdl
	      IndexSpaceID chunkDimensions = fdld.getChunkDimensions();
	      // Each partition axis is the data extent divided by the chunk extent. For example,
	      // 100x64 points in 10x16 chunks gives 10x4 partitions.
	      ISBounds partitioningBounds = new ISBounds(dsBounds.getDimensions().divide(chunkDimensions));
	      ds = new ChunkedDataSource( dsName, partitioningBounds, 
	        dsBounds, dsFilename, dsOrdering, dsRecordDescriptor);
	      ((PhysicalDataSource) ds).endian = fdld.getByteOrder();
	    }
	    else {
	      // Layout 0 is point order and 1 is attribute order. The FDL file offset is set on the
	      // result after the switch.
	      switch(fieldLayout) {
	      case 0:

		// data set to be read in "point order"
		ds = new PointOrderBFDS(dsName, dsRecordDescriptor, dsBounds,
					dsOrdering, dsFilename,fdld.getByteOrder());
		break;
	    	
	      case 1:
		// data set to be read in "Attribute order"
		ds = new AttributeOrderBFDS( dsName, dsRecordDescriptor, dsBounds,
				dsOrdering, dsFilename, fdld.getByteOrder());
		break;
	      
	      default:
		new SDBError(0,"Unknown file format");

	    } // switch  layout
	    ((BinaryFileDataSource)ds).setFileOffset(fdld.getFileOffset());
	  }
	} // if binary
	else {
	    // maybe other types of files in the future
	    new SDBError(2,
		    "Unknown file type.");
	}
	// An unknown file type leaves ds null, so null is returned with no descriptor attached.
	if (ds!=null)
	    ds.fdlDescriptor=fdld;
	return ds;
    }// create


    private void foo()
    {
    } // foo

    public void clearCache() {

	// Runs bin/trc under the user's home directory and waits for it to end. Any failure, including
	// a missing program, is printed and then ignored.
	Runtime r = Runtime.getRuntime();


	try {

	    String trcpath=System.getProperty("user.home")+"/bin/trc";

	    r.exec(trcpath).waitFor();

	} catch (Exception e) {
	  System.out.println(e);
	}


    } // clearCache

    public static void main(String args[]) {
    }

}
