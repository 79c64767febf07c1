/*
 * Builds an FDLDescriptor from an XML file description by reading attributes of the root element
 * and its direct Bounds, Field and Chunk child elements. setDefaults must run before processDoc,
 * because processDoc writes into the descriptor and vectors it creates. processDoc first copies
 * the scalar root attributes, then collects per-element values into vectors, and then turns them
 * into bounds and chunk dimensions. The axis ordering is resolved last; when none was given, an
 * identity order sized from the descriptor's dimension is used.
 */
package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.XMLReader;
import edu.lormedex.sdb.common.XMLReaderError;

import java.nio.ByteOrder;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
XFDLReader -  Opens and reads a given XFDLFile and creates an FDLDescriptor.  The FDLDescriptor can be
retrieved with a call to getFDLDescriptor.
*/

public class XFDLReader extends XMLReader {

    private FDLDescriptor fdlDescriptor;
    /**
     * Filled one entry per Bounds element in document order, so index i here pairs with index i of
     * upperAxes.
     */
    private Vector lowerAxes;
    private Vector chunkDimensions;
    private Vector upperAxes;
    /**
     * Null means no usable ordering was read; getAxisOrdering then builds an identity order
     * instead.
     */
    private AxisOrdering axisOrdering;
    private long fileOffset;
    /**
     * 0 stands for "bypoint", which is also the default, and 1 for "byattribute".
     */
    private int fieldLayout;
    private boolean chunkedFileFormat;
    private ByteOrder endianness;


    public XFDLReader(String infile) {
	super(infile);
    }

    public XFDLReader(String infile,boolean v) { 
	super(infile,v);
    }

    /**
     * Gives a fresh descriptor and empty vectors, so values from an earlier parse do not
     * accumulate.
     */
    protected void setDefaults() {
	//Set the defaults for various attributes of an FDLDescriptor
	fdlDescriptor = new FDLDescriptor();
	lowerAxes = new Vector();
	upperAxes = new Vector();
	chunkDimensions = new Vector();
    }


    /**
     * Builds a verbose reader for the single argument; exits 1 on a wrong argument count or any
     * exception, 0 otherwise.
     */
    public static void main(String [] argv) { 

	//Usage:   java edu.lormedex.sdb.datasource.XFDLReader filename

	if (argv.length != 1) {
	    System.err.println("Missing fileName.");
	    System.exit(1);
	}
	try { 
	    XFDLReader theApp = new XFDLReader(argv[0],true);

	    if( theApp == null ) {
		System.out.println("Got null XFDLReader???");
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	    System.exit(1);
	}

	System.exit(0);
    }

    protected boolean processDoc() {
	fdlDescriptor.setDataFileURL(doc.getDocumentElement().getAttribute("fileName"));
	fdlDescriptor.setDataFileType(doc.getDocumentElement().getAttribute("fileType"));
	fdlDescriptor.setRecordSize(sToi(doc.getDocumentElement().getAttribute("recordSize")));
	processAxisOrdering(doc.getDocumentElement().getAttribute("axisOrdering"));
	fileOffset = sToi(doc.getDocumentElement().getAttribute("fileOffset"));
	fdlDescriptor.setFileOffset(fileOffset);
	// Trimming and lowercasing let " ByPoint " match "bypoint"; a missing attribute yields "" from
	// the DOM and takes the default.
	processFieldLayout(doc.getDocumentElement().getAttribute("fieldLayout").trim().toLowerCase());
	fdlDescriptor.setFieldLayout(fieldLayout);
	processFileFormat(doc.getDocumentElement().getAttribute("fileFormat").trim().toLowerCase());
	fdlDescriptor.setFileFormat(chunkedFileFormat);
	processByteOrder(doc.getDocumentElement().getAttribute("byteOrder").trim().toLowerCase());
	fdlDescriptor.setByteOrder(endianness);

	// Only direct children are visited; text nodes and elements with other names are skipped.
	for(Node child = doc.getDocumentElement().getFirstChild(); child != null; child = child.getNextSibling()) {
	    if(child instanceof Element){
		if(child.getNodeName().equals("Bounds")){
		    processBoundsPair(child);
		}
		else if(child.getNodeName().equals("Field")){
		    processField(child);
		}
		else if(child.getNodeName().equals("Chunk")) {
		    processChunk(child);
		}
	    }
	}
	// Runs after the loop because the bounds need every collected lower and upper value.
	processFinalBounds();
	processFinalChunks();
	// Set after the bounds, since the fallback order reads its length from the descriptor's
	// dimension.
	fdlDescriptor.setAxisOrdering(getAxisOrdering());

	if(verbose)
	    System.out.println("the FDLDescriptor: " + getFDLDescriptor().toString());
	return true;
    }

    private void processField(Node n) {
	// Name and type are appended together, so the i-th name always matches the i-th type.
	fdlDescriptor.addFieldName(makeChildrenText(n.getAttributes().getNamedItem("fieldName")));
	fdlDescriptor.addFieldType(makeChildrenText(n.getAttributes().getNamedItem("fieldType")));
    }

    private void processBoundsPair(Node n){
	lowerAxes.addElement(makeChildrenInteger(n.getAttributes().getNamedItem("lower")));
	upperAxes.addElement(makeChildrenInteger(n.getAttributes().getNamedItem("upper")));
    }

    private void processChunk(Node n) {
	chunkDimensions.addElement(makeChildrenInteger(n.getAttributes().getNamedItem("dimension")));
    }
    
    private void processFinalBounds() {
	// Two Bounds elements, lower=0 upper=9 and lower=0 upper=4, give corners (0,0) and (9,4).
	fdlDescriptor.setBounds(new ISBounds(new IntegerIndexSpaceID(vectorToIntArray(lowerAxes)), new IntegerIndexSpaceID(vectorToIntArray(upperAxes))));
    }

    private void processFinalChunks() {
	fdlDescriptor.setChunkDimensions(new IntegerIndexSpaceID(vectorToIntArray(chunkDimensions)));
    }

    private void processAxisOrdering(String axisString) {
	axisOrdering = null;
	// A missing or empty attribute leaves axisOrdering null.
	if(axisString == null || axisString.equals("")) {
	    // no ordering given; the default is used
	}
      
	else {
	    // If the string yields no array, axisOrdering stays null and the default applies later.
	    int [] axis = processArrayOfInt(axisString);    
	    if(axis != null) {
		axisOrdering = new AxisOrdering(axis);
	    
	    }
	    else
		axisOrdering = null;
	}
    }
    
    private void processFieldLayout(String orderingStr) {

	// Reset first, so any value other than "byattribute" leaves 0 after the XMLReaderError is
	// created.
	fieldLayout = 0;
	if(orderingStr == null || orderingStr.equals("")) {
	    fieldLayout = 0;
	}
	else if (orderingStr.equals("byattribute"))
            fieldLayout = 1;
	else if (orderingStr.equals("bypoint"))
	    fieldLayout = 0;
	else
	    new XMLReaderError(1,
			       "The content for fieldLayout: "+orderingStr+" is not valid");
	return;
    }

    private void processFileFormat(String fileFormat) {

	// Only "chunked" sets true; empty, "native" and unrecognised values leave false.
	chunkedFileFormat = false;
	if(fileFormat == null || fileFormat.equals("")) {
            chunkedFileFormat = false; // default.
        }
        else if (fileFormat.equals("chunked"))
            chunkedFileFormat = true;
        else if (fileFormat.equals("native"))
            chunkedFileFormat = false;
        else
            new XMLReaderError(1,
                               "The content for fileFormat: "+fileFormat+" is not valid");
        return;
    }

    private void processByteOrder(String endiannessStr) {

	// Big-endian unless the attribute is exactly "little" after trimming and lowercasing.
	endianness = ByteOrder.BIG_ENDIAN;
        if(endiannessStr == null || endiannessStr.equals("")) {
            endianness = ByteOrder.BIG_ENDIAN; // default.
        }
        else if (endiannessStr.equals("little"))
            endianness = ByteOrder.LITTLE_ENDIAN;
        else if (endiannessStr.equals("big"))
            endianness = ByteOrder.BIG_ENDIAN;
        else
            new XMLReaderError(1,
                               "The content for byteOrder: "+endiannessStr+" is not valid");
        return;
    }


    public FDLDescriptor getFDLDescriptor() {
	return fdlDescriptor;
    }

    public void setAxisOrdering(AxisOrdering ao) {
	axisOrdering = ao;
    }

    public AxisOrdering getAxisOrdering() {
	if(axisOrdering != null)
	    return axisOrdering;
	else
	    return createDefaultAxisOrder();
    }

  /**
   * Identity order: a descriptor of dimension 3 gives [0,1,2]; with no descriptor the order is
   * [0].
   */
  private AxisOrdering createDefaultAxisOrder() {
  int len;
  if(getFDLDescriptor() != null)
     len = getFDLDescriptor().getDim();
  else
     len = 1;
  int [] axis = new int[len];
  for(int i=0;i < len; i++)
     axis[i] = i;
  return new AxisOrdering(axis);
}

  public long getFileOffset() {
    return this.fileOffset;
  }

  public int getFieldLayout() {
    return this.fieldLayout;
  }

  public ByteOrder getByteOrder() {
    return this.endianness;
  }
	
}
