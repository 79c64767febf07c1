/*
 * Builds a DataSourceCollection from an XDDL document that has already been parsed into doc by
 * XMLReader. processDoc walks the root's child elements in order. A DataSource element becomes
 * either a physical source or a composite one (joined, blocked or vares), which a
 * DataSourceBuilder assembles. An lrucache element wraps a source that is already defined, and
 * PublicDS elements collect names. While one composite is processed, the fields dsName, dsBuilder,
 * lowerAxes and upperAxes carry its state across the nested helper calls. Public names are
 * resolved only after every element is read, so they may name sources defined later in the file.
 */
package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.IllegalArgumentError;
import edu.lormedex.sdb.common.SDBError;
import edu.lormedex.sdb.common.XMLReader;
import edu.lormedex.sdb.common.XMLReaderError;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Top level object holding an array of data sources built from
 * an XDDL document.
 * The list of data sources is read from the
 * XML file given to the constructor.
 */
public class XDDLReader extends XMLReader
{
    
    // References into data items used in the construction of the DataSourceCollection.
    // These fields are used inside nested Nodes in the parsing tree.

    protected DataSourceCollection dsList;  // the array of DataSources
    
    /**
     * Not assigned anywhere in this class, so getFDLDescriptor returns whatever a subclass or
     * caller stores here.
     */
    protected FDLDescriptor fdlDescriptor; // list of symbols exported from the FDL file.
    
    /**
     * Filled by processCompositeBoundsPair and emptied by processFinalCompositeBounds; both
     * vectors always grow together, one entry per Bounds element.
     */
    protected Vector lowerAxes, upperAxes;  // A Vector of Integers, one value for each axis.
                                            // This Vector is filled by processing Bounds nodes

    protected String dsName;

    /**
     * Set only through setBounds, which stores a copy.
     */
    protected ISBounds isBounds;

    protected AxisOrdering axisOrdering;

    // the DataSourceBuilder is assigned when the node for a composite
    // data source type is encountered.
    protected DataSourceBuilder dsBuilder;

    /**
     * Printed by main; nothing else in this class reads them.
     */
    private static String textType = "ascii", binaryType = "binary";

    // Contains the Endianness of each datasource indexed by name.
    protected static Hashtable endiannessList = new Hashtable();

    public XDDLReader( String inputFile, boolean verboseMode )
    {    

        super( inputFile, verboseMode );

    } /* ctor */

    public XDDLReader( String inputFile )
    {
	// Same as the two-argument constructor with verbose output turned off.
	super( inputFile, false );
    }

    @Override
    protected void setDefaults() {
        // An existing collection is kept, so resetting defaults does not drop sources that are
        // already registered; only the per-source working state is cleared.
        if (dsList == null) dsList = new DataSourceCollection();
	keyElement = "DataSource";
        dsName = null;
        lowerAxes = new Vector();
        upperAxes = new Vector();
        isBounds = null;
        axisOrdering = null;
        dsBuilder = null;        
    }

    /* Read in a single XDDL file and create a list of DataSources.
       @param args - args[0] expected to be the file name for the XDDL doc.
       Any other command line parameters ignored.
    */
    public static void main(String[] args)
    {
        XDDLReader theApp;

	System.out.println(textType + " " + binaryType);

        // Exactly one argument is accepted; any other count exits with status 1.
        if (args.length != 1) {
            System.err.println("Missing fileName.");
            System.exit(1);
        }
        
        try {
            // Constructing the reader in verbose mode is the whole run; any exception prints its
            // trace and exits with 1, and otherwise the exit status is 0.
            theApp = new XDDLReader(args[0], true);
            if (theApp == null) {
                theApp.processBlockedComponent(null);
                System.exit(-1);
            }
        } catch(Exception e) {
            e.printStackTrace();
            System.exit(1);
        }

        System.exit(0);

    }

    /**
     * This is application specific. Process the XDDL Document to create datasources.
     */
    @Override
    protected boolean processDoc()
    {
        // Text and comment nodes between elements are skipped by the instanceof check, and
        // elements with other names are ignored silently.
        Node n = doc.getDocumentElement().getFirstChild();
       
        for(; n != null ; n = n.getNextSibling()) {
            if (n instanceof Element) {
                if (n.getNodeName().equals("DataSource")) {
                    processDataSource(n);
                } else if(n.getNodeName().equals("PublicDS")) {
                    processPublicDS(n);
		} else if(n.getNodeName().equals("lrucache")) {
		    processCache(n);
                }
            }
        }
        
	if(verbose) {
	   System.out.println("final list of DataSources: " + getDataSources());
	}
        // Runs after the loop, so a PublicDS element may come before the DataSource it names.
        finalProcessPublicDS();

        return true;
    }

    /**
       Visit the root node of an AST and process data source,
       either a physical or a composite one.
    */
    private void processDataSource( Node n )
    {
	if(verbose) {
	  System.out.println("  Processing Datasource Node: " + makeChildrenText(n.getAttributes().getNamedItem("dsName")) + " Type: " + makeChildrenText(n.getAttributes().getNamedItem("type")));
	}
        // dsName is set before the duplicate check, so it still holds the rejected name after a
        // duplicate is discarded.
        dsName = makeChildrenText(n.getAttributes().getNamedItem("dsName"));
        // The first definition of a name wins; a later one only prints a message with no line
        // break.
        if(nameExists(makeChildrenText(n.getAttributes().getNamedItem("dsName")))) {
           System.err.print("Datasource: " + makeChildrenText(n.getAttributes().getNamedItem("dsName")) + " is a duplicate definition. Discarding this definition.");
           return;
        }

        // A type of "physical" in any case, or an empty type attribute, selects a physical source;
        // any other type goes to the composite dispatch.
        if( (isPhysical(n)) || (isDefault(n,"type")) ) {
            processPhysicalDataSource( n );
        } else {
            processCompositeDataSource( n );
        }
    }

    /**
       Processes XDDL datasource of the form <lrucache ...>.
       @param n node representing the <lrucache ...> tag.
     */
    private void processCache(Node n) {
	String cdsName = makeChildrenText(n.getAttributes().getNamedItem("dsName"));
	String childName = makeChildrenText(n.getAttributes().getNamedItem("childname"));
	// numblocks is parsed as a float and truncated, so "2.7" becomes 2 blocks.
	int numBlocks = makeChildrenFloat(n.getAttributes().getNamedItem("numblocks")).intValue();
	// The child is looked up when this element is reached, so it must be defined earlier in the
	// document and be a ChunkedDataSource for the cast to succeed.
	ChunkedDataSource childDS = (ChunkedDataSource)dsList.getDataSource(childName);
	LRUCacheDataSource cds = new LRUCacheDataSource(cdsName,childDS,numBlocks);
	addDataSource(cds);	   
    }

    public boolean nameExists(String newDSName) {

        return dsList.nameExists(newDSName);
    }

    private void addDataSource(DataSource ds) {
       if(verbose) {
	  System.out.println("ADDING DS: " + ds.getName());
       }
       getDataSources().add(ds);
    }

 private boolean isPhysical(Node n) {
        if(makeChildrenText(n.getAttributes().getNamedItem("type")).equalsIgnoreCase("physical"))
           return true;
        else
           return false;
 }

 private boolean isDefault(Node n, String item) {
        if(makeChildrenText(n.getAttributes().getNamedItem(item)).equals(""))
           return true;
        else
           return false;
 }

 private boolean isAttributeJoined(Node n) {
        if(makeChildrenText(n.getAttributes().getNamedItem("type")).equalsIgnoreCase("joined"))
           return true;
        else
           return false;
 }

 private boolean isBlocked(Node n) {
        if(makeChildrenText(n.getAttributes().getNamedItem("type")).equalsIgnoreCase("blocked"))
           return true;
        else
           return false;
 }

 private boolean isVarRes(Node n) {
        if(makeChildrenText(n.getAttributes().getNamedItem("type")).equalsIgnoreCase("vares"))
           return true;
        else
           return false;
 }
 private void processPhysicalDataSource( Node n )
 {
        Node dsNameNode = n.getAttributes().getNamedItem("dsName");
        Node fileNameNode = n.getAttributes().getNamedItem("fileName");

	 if(verbose) {
	   System.out.println("    Processing Physical DataSource: "
			      + makeChildrenText(dsNameNode) + " for fileName: "
			      + makeChildrenText(fileNameNode));
	 }
         // The name comes from the dsName field set by processDataSource, and the file comes from
         // the raw value of the fileName attribute.
         DataSource component = DataSource.create (
                 dsName,
                 fileNameNode.getNodeValue()
             );
         if (component != null) {
             addDataSource(component);
         } else {
             new SDBError(2, "Unable to create DataSource from " + fileNameNode.getNodeValue());
         }
 }


 private void processCompositeDataSource(Node n)
 {
       // The types are tested in the order joined, blocked, vares; each comparison ignores case.
       if (isAttributeJoined(n))
        {
            processAttributeJoinedDataSource(n);
        }
       else
       {
           if(isBlocked(n))
               processBlockedDataSource(n);
           else
           {
               if (isVarRes(n))
                 processVRDataSource(n);
               else
                new SDBError(2, "Unknown datasource type: " +
                             makeChildrenText(n.getAttributes().getNamedItem("type")));
           }
       }


    }

 private void processAttributeJoinedDataSource(Node n)
 {
        if(verbose) 
        {
	        System.out.println("    Processing Attribute Joined DataSource: "
                                   + makeChildrenText(n.getAttributes().getNamedItem("dsName")));
            }
        // Each composite gets a fresh builder. addComponent and the component helpers reach it
        // through the dsBuilder field, so it must be assigned before any child is processed.
        dsBuilder = new AJDataSourceBuilder(dsList, dsName);
        Node s = n.getFirstChild();
        // Component and Bounds children are handled in document order. Top-level Bounds accumulate
        // one axis each in lowerAxes and upperAxes.
        for(; s != null; s = s.getNextSibling()) {
            if (s instanceof Element) {
                if (s.getNodeName().equals("Component")) {
                    processComponent(s);
                } else if (s.getNodeName().equals("Bounds")) {
                    processCompositeBoundsPair(s);
                }
            }
        }
        // Must run before makeDataSource so that the builder has the composite bounds when it
        // builds the source.
        processFinalCompositeBounds();
        addDataSource(getDataSourceBuilder().makeDataSource());
	    if(verbose) {
	       System.out.println("datasource: " + getDataSourceBuilder().makeDataSource().toString());
        }
    }

    private void processComponent(Node n) {
        // The Bounds children are read before the component is registered, since registering
        // consumes them; the Map children that follow then apply to it. A rejected component only
        // prints a message, and its Map children are still passed on.
        Node node = n.getFirstChild();
        for(; node != null; node = node.getNextSibling())
            if(node instanceof Element && node.getNodeName().equals("Bounds"))
                processComponentBoundsPair(node);
        addComponent(n);
        for(node = n.getFirstChild(); node != null; node = node.getNextSibling()) {
            if(node instanceof Element) {
                if(node.getNodeName().equals("Map")) {
                    processComponentFieldPair(node);
                }
            }
        }

        // Called once per component, after all of its Map children have been passed to the
        // builder.
        getDataSourceBuilder().processFinalComponentMap();
    }

    private void processComponentBoundsPair(Node n) {
        // Each Bounds child passes one lower/upper integer pair for the current component.
        getDataSourceBuilder().setComponentAxes(
                makeChildrenInteger(
                        n.getAttributes().getNamedItem("lower")),
                makeChildrenInteger(
                        n.getAttributes().getNamedItem("upper")
                )
        );
    }

    private void processComponentFieldPair(Node n) {
        if(verbose) {
            System.out.println("inside ProcessComponentFieldPair");
        }
        // Passes the fieldName, position and newName attributes of one Map element on to the
        // builder.
        getDataSourceBuilder().setComponentFieldPair(makeChildrenText(n.getAttributes().getNamedItem("fieldName")),
                                                     makeChildrenInteger(n.getAttributes().getNamedItem("position")),
                                                     makeChildrenText(n.getAttributes().getNamedItem("newName"))
                                                    );
    }

    private void processBlockedDataSource(Node n) {

        if(verbose) {
	    System.out.println("    Processing Blocked DataSource: "
                + makeChildrenText(n.getAttributes().getNamedItem("dsName")));
        }

	    // Same flow as the joined case: components and composite Bounds in order, then the bounds
	    // are finalised and the source is built.
	    dsBuilder = new BlockedDataSourceBuilder(dsList, dsName);

        Node n1 = n.getFirstChild();
        for(; n1 != null; n1 = n1.getNextSibling())
        {
            if ( n1 instanceof Element )
            {
                if (n1.getNodeName().equals("Component"))
                    processComponent(n1);
                else if (n1.getNodeName().equals("Bounds"))
                    processCompositeBoundsPair(n1);
            }
        }

       processFinalCompositeBounds();
       addDataSource(getDataSourceBuilder().makeDataSource());
       if(verbose) {
            System.out.println("datasource: " + getDataSourceBuilder().makeDataSource().toString());
        }
    }

    private void processBlockedComponent(Node n) {
        // Unlike processComponent, this registers the component first and reads its Bounds
        // afterwards, and it does not handle Map children.
        addComponent(n);
        Node node = n.getFirstChild();
        for(; node != null; node = node.getNextSibling()) {
            if(node instanceof Element) {
                if(node.getNodeName().equals("Bounds")) {
                    processComponentBoundsPair(node);
                }
            }
        }
    }

    private void processVRDataSource(Node n) {

        if(verbose) {
            System.out.println("    Processing Variable Resolution DataSource: "
                    + makeChildrenText(n.getAttributes().getNamedItem("dsName")));
        }

        dsBuilder = new VRDataSourceBuilder(dsList, dsName);

        // Only Component children are read; Bounds at this level are neither collected nor
        // finalised for a variable-resolution source.
        Node n1 = n.getFirstChild();
        for(; n1 != null; n1 = n1.getNextSibling())
        {
            if ( n1 instanceof Element )
            {
                if (n1.getNodeName().equals("Component"))
                    processComponent(n1);
            }
        }

       addDataSource(getDataSourceBuilder().makeDataSource());
       if(verbose) {
            System.out.println("datasource: " + getDataSourceBuilder().makeDataSource().toString());
        }
    }

    
    private void addComponent(Node compNode) {
        if(verbose) {
            System.out.println("Component dsName: " + makeChildrenText(compNode.getAttributes().getNamedItem("dsName")));
        }
        // The builder decides whether the named component is accepted; a rejection is only
        // reported, and processing continues.
        if( ! dsBuilder.addComponent
        (
            makeChildrenText
            (
                compNode.getAttributes().getNamedItem("dsName")
            )
        ))
	{
	    System.err.println("Component request discarded.");
	}
    }
    
    private void processCompositeBoundsPair(Node n) {

	    // For example, Bounds elements 0/99, 0/49 and 0/9 in that order leave lowerAxes [0,0,0]
	    // and upperAxes [99,49,9].
	    Integer i = makeChildrenInteger(n.getAttributes().getNamedItem("lower"));
	    lowerAxes.addElement( i );
	    i = makeChildrenInteger(n.getAttributes().getNamedItem("upper"));
	    upperAxes.addElement( i );

    }

    private void processFinalCompositeBounds() {

        // With no composite Bounds, the builder receives no composite bounds at all.
        if ( lowerAxes.size() < 1 ) return;

        getDataSourceBuilder().setCompositeBounds (
            new ISBounds (
                new IntegerIndexSpaceID ( vectorToIntArray(lowerAxes) ),
                new IntegerIndexSpaceID ( vectorToIntArray(upperAxes) )
            )
        );
        // Clearing the vectors keeps one composite's axes from leaking into the next one in the
        // document.
        lowerAxes.clear(); upperAxes.clear();
    }

   /**
   @return the FDLDescriptor, the top-level symbol table for identify (some) expression as fields.
   */
    public FDLDescriptor getFDLDescriptor()
    {
        return fdlDescriptor;
    }

    /// Set the bounding box on the domain to use on the given DataSource.
    public void setBounds(ISBounds bounds) { 
        // A null argument leaves the stored bounds unchanged and only constructs an
        // IllegalArgumentError.
        if (bounds != null) {
            isBounds = bounds.copy();
        } else {
            new IllegalArgumentError(1,
                "XDDLReader.setBounds() was passed a null reference");
        }
    }

     /// Get the bounding box on the domain to use on the given DataSource.
     public ISBounds getBounds() {
        // A copy is returned, so callers cannot change the stored bounds.
        if(isBounds != null) return isBounds.copy();
        else return null;
     }

    public String getDSName() { return dsName; }

    public DataSourceBuilder getDataSourceBuilder() {
        return dsBuilder;
    }

    public DataSourceCollection getDataSources() { return dsList; }

    public ByteOrder getByteOrder(String dsName) {
	// The table is static and shared by every reader. For an unknown name the error is
	// constructed, and the Hashtable lookup then returns null.
	if(!endiannessList.containsKey(dsName)) {
            new XMLReaderError(1, "the datasource " + dsName + " is not found");
	}
	return (ByteOrder)endiannessList.get(dsName);
    }

    //-------------------------------------------------------------------------------
    // Records the name of a data source that is publicly accessible.
    private void processPublicDS(Node n ) {
	// Names are trimmed, and duplicates are kept as separate entries.
	String name = makeChildrenText(n.getAttributes().getNamedItem("dsName")).trim();

	if(publicDSNameList == null) {
	  publicDSNameList = new ArrayList();
	}
	
	publicDSNameList.add(name);
	if(verbose) {
	  System.out.println("  Adding PublicDS: " + name);
	}
    }

    /**
     * Resolves each collected name against the collection and compacts the hits, in order, into
     * publicDSArray. For names [a, b, c] where b is undefined, count is 2 and the array is [a, c].
     * An empty name list gives an array of length zero.
     */
    private void finalProcessPublicDS() {
      if(publicDSNameList != null) {
          int size = publicDSNameList.size();
          DataSource[] tmpDSArray = new DataSource[size];
          int i;
          int count = 0;
          DataSource ds = null;
	  
	  if(verbose) {
	     System.out.println("Final process of PublicDS");
	  }
	  
	  for(i=0;i<size;i++) {
	      ds = dsList.getDataSource((String)publicDSNameList.get(i));
	      if(ds != null) {
	         tmpDSArray[count++] = ds;
	         if(verbose) {
                System.out.println("PublicDS: " + ds.getName() + " is added to the publicDSArray");
	         }
	    }
          }
	  
	  // When every name resolved, the temporary array is used as is; otherwise only its first
	  // count slots are copied.
	  if(count == size) {
	     publicDSArray = tmpDSArray;
	  } else {
	    publicDSArray = new DataSource[count];
	    for(i=0;i<publicDSArray.length;i++) {
	        publicDSArray[i] = tmpDSArray[i];
	    }
	  }
      }
    }

    /**
     * Linear search by exact, case-sensitive name; returns the first match, or null if there is
     * none or the public names have not been resolved yet.
     */
    public DataSource getPublicDS(String name) {
      if(publicDSArray != null) {
        for(int i=0; i<publicDSArray.length; i++) {
	        if(publicDSArray[i].getName().equals(name)) {
	           return publicDSArray[i];
	        }
        }
      }
      return (DataSource)null;
    }

    public DataSource[] getAllPublicDS() {
      // Null until finalProcessPublicDS has run.
      return publicDSArray;
    }

    /**
     * Holds only names that resolved to a source, in the order of the PublicDS elements.
     */
    protected DataSource[] publicDSArray;
    protected ArrayList publicDSNameList = new ArrayList();
}
