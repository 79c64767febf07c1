package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Metadata;
import edu.lormedex.sdb.common.MetadataCollection;
import edu.lormedex.sdb.common.XMLReader;
import edu.lormedex.sdb.common.XMLReaderError;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class is responsible reading xml structure to gather data necessary 
 * to generate RecordDescriptors (FDLDescriptor & AxisOrdering for now)
 */
public class XFDLReader extends XMLReader {
   private FDLDescriptor      fdlDescriptor;
   private ArrayList<Integer> lowerAxes;
   private ArrayList<Integer> chunkDimensions;
   private ArrayList<Integer> blockDimensions;
   private ArrayList<Integer> upperAxes;
   
   private AxisOrdering       axisOrdering; // Gives an address ordering to the record.

   private ArrayList<String> mapEntries;
   private MetadataCollection metaCollection; // Metadata container
   private long fileOffset; // offset from beginning of file to data
   private int fieldLayout; // Specifies byattribute or bypoint
   private boolean chunkedFileFormat; // Specifies chunking or not
   private ByteOrder endianness;
   private int chomboDesiredAttribute;


   // ***************************************
   // Constructor
   // ***************************************

   public XFDLReader (String infile) {
      super(infile);
   }
   
   public XFDLReader (String infile, boolean v) {
      super(infile, v);                        // infile is xtdl or xsdl or xfdl file
   }
   
   /**
    * Fields are filled here rather than by initializers, because any field initializer runs only
    * after super() returns and would replace values assigned while the superclass constructor
    * runs.
    */
   @Override
   protected void setDefaults() {
      fdlDescriptor = new FDLDescriptor();
      lowerAxes = new ArrayList<Integer>();
      upperAxes = new ArrayList<Integer>();
      chunkDimensions = new ArrayList<Integer>();
      blockDimensions = new ArrayList<Integer>();
      mapEntries = new ArrayList<String>();
      metaCollection = new MetadataCollection();
   }


   /**
    * A simple test driver for the class
    */
   public static void main (String[] argv) {
      if (argv.length != 1) {
         System.err.println ("Missing fileName.");
         System.exit(1);
      }
      try {
         XFDLReader theApp = new XFDLReader(argv[0], true);       // create self and process the doc
         if (theApp == null) {
            System.out.println("Got null XFDLReader???");
         }
      } 
      catch (Exception e) { 
         e.printStackTrace(); 
         System.exit(1); 
      }
      System.exit(0);
   }

   // ********************************************************
   //  Main driver, called by superclass to process the doc
   // ********************************************************
   @Override
   protected boolean processDoc() {
      
      // handle elements of the document
      //
      fdlDescriptor.setDataFileURL(doc.getDocumentElement().getAttribute("fileName"));
      fdlDescriptor.setDataFileType(doc.getDocumentElement().getAttribute("fileType"));
      fdlDescriptor.setRecordSize(sToi(doc.getDocumentElement().getAttribute("recordSize")));
      
      processAxisOrdering(doc.getDocumentElement().getAttribute("axisOrdering"));
      
      this.fileOffset = (sToi(doc.getDocumentElement().getAttribute("fileOffset")));
      fdlDescriptor.setFileOffset(fileOffset);
      
      // if unspecified, fieldOrdering defaults to bypoint
      processFieldLayout(doc.getDocumentElement().getAttribute("fieldLayout").trim().toLowerCase());
      fdlDescriptor.setFieldLayout(fieldLayout);
      
      // if unspecified, fileFormat defaults to no chunking
      processFileFormat(doc.getDocumentElement().getAttribute("fileFormat").trim().toLowerCase());

      // if unspecified, byteOrder defaults to BIG_ENDIAN
      processByteOrder(doc.getDocumentElement().getAttribute("byteOrder").trim().toLowerCase());
      fdlDescriptor.setByteOrder(endianness);

      // if unspecified, chomboDesiredAttribute defaults to 0
      processChomboDesiredAttribute(doc.getDocumentElement()
            .getAttribute("chomboDesiredAttribute").trim().toLowerCase());
      fdlDescriptor.setChomboDesiredAttribute(chomboDesiredAttribute);

      // handle each desired child element; unknown element names are ignored
      Node child = doc.getDocumentElement().getFirstChild();
      while (child != null) {
         if (child instanceof Element) {                                 // skip newlines etc.
            if (verbose) System.err.println(child.getNodeName());
            if (child.getNodeName().equals("Bounds")) 
               processBoundsPair(child);
            else
            if (child.getNodeName().equals("Field"))
               processField(child);
            else
            if (child.getNodeName().equals("Chunk"))
               processChunk(child);
            else
            if (child.getNodeName().equals("SparseBlock"))
               processSparseBlock(child);
            else
            if (child.getNodeName().equals("Metadata"))
               processMetadata(child);
            else 
            if (child.getNodeName().equals("Map"))
               processMap(child);

         }
         child = child.getNextSibling();
      }
      
      // Finish processing the remaining vectors of data
      processFinalBounds();
      processFinalChunks(); 
      processFinalSparseBlocks();
      processFinalMetadata();
      processFinalMap();
      
      // Must run after processFinalBounds: when no axisOrdering attribute was given, the default
      // ordering's length comes from the descriptor's dimension, which the bounds set.
      fdlDescriptor.setAxisOrdering(getAxisOrdering());
      
      if (verbose)
         System.out.println("the FDLDescriptor: " + this.getFDLDescriptor().toString());
      
      return true;
   }


     
   // ****************************************************************
   //    F i e l d
   // ****************************************************************
   /** 
    * Teases apart the various components of an individual field
    * of the descriptor
    */
   private void processField (Node n) {
      fdlDescriptor.addFieldName( makeChildrenText(n.getAttributes().getNamedItem("fieldName")) );
      fdlDescriptor.addFieldType( makeChildrenText(n.getAttributes().getNamedItem("fieldType")) );
   }  
   

   // ****************************************************************
   //    B o u n d s P a i r
   // ****************************************************************
   /** 
    * Teases apart the various components of an individual bounds pair
    * of the descriptor.  Each dimension is comprised of a pair
    */
   private void processBoundsPair(Node n) {
      
      // Lower and upper are always added together, so both lists keep the same length and index i
      // describes dimension i.
      lowerAxes.add(makeChildrenInteger(n.getAttributes().getNamedItem("lower")));
      upperAxes.add(makeChildrenInteger(n.getAttributes().getNamedItem("upper")));
   }
   
   // ****************************************************************
   //    C h u n k
   // ****************************************************************
   /** 
    * Records one dimension of a chunk
    */
   private void processChunk(Node n) {

      chunkDimensions.add(makeChildrenInteger(n.getAttributes().getNamedItem("dimension")));
   }
   
   // ****************************************************************
   //    S p a r s e B l o c k
   // ****************************************************************
   /** 
    * Records one dimension of a sparse block
    */
   private void processSparseBlock(Node n) {
      
      blockDimensions.add(makeChildrenInteger(n.getAttributes().getNamedItem("dimension")));
   }
   

   // ****************************************************************
   //    M e t a d a t a
   // ****************************************************************
   /**
    * Stores metadata. If attribute "name" is given, it is stored using that name.
    */
   private void processMetadata (Node n) {
      String name = null;
      Metadata m;
      if (n.hasAttributes()) {
         Node nm = n.getAttributes().getNamedItem("name");
         if (nm != null) name = nm.getNodeValue();
      }
      
      // A Metadata element whose name matches an existing entry reuses that entry and loads into
      // it. Without a name attribute, name stays null and that null is used as the key.
      m = metaCollection.getMetadata(name);
      if (m == null) m = new Metadata(name);
      
      try {
         m.load(n.getTextContent());
      }
      catch (DOMException e) {
         e.printStackTrace();
         return;
      }
      catch (IOException e2) {
         e2.printStackTrace();
         return;
      }
      
      metaCollection.update(m);
   }
   
   // ****************************************************************
   //    M a p
   // ****************************************************************
   /**
    * Get the map information from the "map" attribute of a Map element.
    * It tells the reader where sparse blocks are located in the range.
    */
   private void processMap(Node n) {
      mapEntries.add(makeChildrenText(n.getAttributes().getNamedItem("map")));
   }
   
   
   // ****************************************************************
   //    F i n a l B o u n d s
   // ****************************************************************
   /*
    * Create an IndexSpace Descriptor using the bounds info
    */
   private void processFinalBounds() {
      // The lower corner comes from the lowerAxes list and the upper corner from the upperAxes
      // list, one coordinate per Bounds element.
      fdlDescriptor.setBounds( 
            new ISBounds(new IntegerIndexSpaceID(vectorToIntArray(lowerAxes)), 
                  new IntegerIndexSpaceID(vectorToIntArray(upperAxes))));
   }
   
   // ****************************************************************
   //    F i n a l C h u n k s
   // ****************************************************************
   private void processFinalChunks() {
      // With no Chunk elements the descriptor's chunk dimensions are never set, so it keeps
      // whatever value it already held.
      if (chunkDimensions.size() > 0) {
         fdlDescriptor.setChunkDimensions( new IntegerIndexSpaceID(vectorToIntArray(chunkDimensions)) );
         fdlDescriptor.setFileFormat(true);
      }
   }
   
   // ****************************************************************
   //    F i n a l S p a r s e B l o c k s
   // ****************************************************************
   private void processFinalSparseBlocks() {
     if (blockDimensions.size() > 0) {
        int[] blockArray = vectorToIntArray(blockDimensions);
        fdlDescriptor.setBlockDimensions(new IntegerIndexSpaceID(blockArray));
     }
   }
   
   // ****************************************************************
   // F i n a l  M e t a d a t a
   // ****************************************************************
   private void processFinalMetadata() {
      fdlDescriptor.setMetadata(metaCollection);
   }

   
   // ****************************************************************
   // P r o c e s s  F i n a l  M a p
   // ****************************************************************
   private void processFinalMap() {
      // Unlike chunks and blocks, the map is always set. With no Map elements it is an empty
      // array; entries keep document order.
      if (mapEntries != null) {
         String[] mapArray = new String[mapEntries.size()];
         for (int i = 0; i < mapArray.length; i++)
            mapArray[i] = mapEntries.get(i);
         fdlDescriptor.setSparseBlockMap(mapArray);
      }
   }

   
   // ****************************************************************
   //    A x i s  O r d e r i n g
   // ****************************************************************
   /** 
    * Based on the string sent into the method, an AxisOrdering object is 
    * constructed.  If the string is null or empty, no ordering is stored and
    * getAxisOrdering supplies the default.
    * For an AxisOrdering of dimension d, the default AxisOrdering is (0 1 2 3 ... d-1)
    */
   private void processAxisOrdering(String axisString) {
      int[] axis;
      
      // Reset first so that an ordering from an earlier parse never survives into this document.
      axisOrdering = null;          // default value
      
      if (axisString == null || axisString.equals("")) {
         axisOrdering = null;
         return;
      } 
      else {
         // If the string cannot be turned into an int array, the ordering is left null and
         // getAxisOrdering falls back to the identity order.
         axis = processArrayOfInt(axisString);
         if (axis != null)
            axisOrdering = new AxisOrdering(axis);
         else
            axisOrdering = null;
      }
   }
   

   
   // **********************************************************
   //    F i e l d L a y o u t
   // **********************************************************
   /**
    * Note: fieldLayout = 1 = fl_byattribute; 0 = fl_bypoint;
    */
   private void processFieldLayout(String orderingStr){
      
      // Any value other than "byattribute" leaves 0 (bypoint), including an invalid value, which
      // only gets an XMLReaderError built.
      fieldLayout = 0; // default value
      
      if(orderingStr == null || orderingStr.equals("")) { 
         return;           // return default value
      }
      else if(orderingStr.equals("byattribute")) {
         fieldLayout = 1;  // return byattribute value
      }
      else if (orderingStr.equals("bypoint")) {
         // value already set, bypoint
         return;
      }
      else {
         new XMLReaderError(1, "The content for fieldLayout: "+ orderingStr+ " is not valid");
         return;
      }
   }

   // ****************************************************************
   //    F i l e  F o r m a t  t o  C h u n k
   // ****************************************************************
   /** 
    * The fileFormat attribute is deprecated: chunking is implied by the
    * presence of Chunk elements.  A value of "chunk" only produces a warning.
    */
   private void processFileFormat(String fileFormat) {
      // chunkedFileFormat is always false here. Whether data is chunked is decided by the presence
      // of Chunk elements, not by this attribute.
      chunkedFileFormat = false;
      if (fileFormat != null) {
         if (fileFormat.equalsIgnoreCase("chunk")) {
            System.err.println("FileFormat: "+ fileFormat);
            new XMLReaderError(2, "Chunk attribute deprecated: Chunking is implied by the Chunk parameters.");
         }
      }
   }
   
   // **********************************************************
   //    B y t e O r d e r
   // **********************************************************
   /**
    * Default is big
    */
   private void processByteOrder(String endiannessStr){
      
      // The input is already lowercased, so "Little" and "LITTLE" also select little-endian. An
      // unrecognized value keeps BIG_ENDIAN.
      endianness = ByteOrder.BIG_ENDIAN;  // default value
      
      if(endiannessStr == null || endiannessStr.equals("")) { 
         return;               // return default value
      }
      else if(endiannessStr.equals("little")) {
         endianness = ByteOrder.LITTLE_ENDIAN;
      }
      else if (endiannessStr.equals("big")) {
         // value already set, BIG_ENDIAN
         return;
      }
      else {
         new XMLReaderError(1, "The content for byteOrder: "+ endiannessStr+ " is not valid");
      }
   }
   
   private void processChomboDesiredAttribute(String in) {

      chomboDesiredAttribute = 0;           // default value
      
      if (in == null || in.equals("")) {
         return;
      }
      // Only reached for a non-empty string; an absent attribute keeps 0.
      chomboDesiredAttribute = sToi(in);
   }
   
   // **********************************************************
   //   G E T T E R S
   // **********************************************************
   public FDLDescriptor getFDLDescriptor() {
      return fdlDescriptor;
   }
   
   /**
    * Passing null brings back the computed default order on the next getAxisOrdering call.
    */
   public void setAxisOrdering(AxisOrdering ao) {
      axisOrdering = ao;
   }
   public AxisOrdering getAxisOrdering(){
      if(axisOrdering != null)  return axisOrdering;
      else return createDefaultAxisOrder();
   }
   
   /**
    * Identity order over the descriptor's dimensions, e.g. 3 dimensions give (0 1 2). The length-1
    * fallback applies only when no descriptor exists.
    */
   private AxisOrdering createDefaultAxisOrder() {
      int len;
      if (getFDLDescriptor() != null)
         len = getFDLDescriptor().getDim();
      else
         len = 1;
      int[] axis = new int[len];
      for (int i = 0; i < len; i++) axis[i] = i;
      return new AxisOrdering(axis);
   }
   public long getFileOffset() {
      return fileOffset; 
   }
   public int getFieldLayout(){
      return fieldLayout;
   }
   public ByteOrder getByteOrder() {
      return endianness;
   }
   
}
