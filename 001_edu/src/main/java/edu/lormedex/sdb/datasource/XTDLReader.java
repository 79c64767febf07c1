/*
 * Reads a type-definition XML document and turns each top-level Type element into a UserType
 * stored in a TypeTable. processDoc walks the root's children and hands each Type to processType.
 * processType first loads typeName, storageType and default into shared fields. It then lets the
 * Type's first child element pick a builder: Range gives a ranged builder, Field gives a record
 * builder, and anything else falls back to a simple builder. The builder's product is inserted
 * into the table, and the per-type fields and builder are overwritten by the next Type.
 */
package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.RangedTypeBuilder;
import edu.lormedex.sdb.common.RecordDescriptorBuilder;
import edu.lormedex.sdb.common.TypeTable;
import edu.lormedex.sdb.common.UserType;
import edu.lormedex.sdb.common.UserTypeBuilder;
import edu.lormedex.sdb.common.XMLReader;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Handle processing data types and building UserType
 *
 */

public class XTDLReader extends XMLReader {
   /**
    * Collects every UserType built from the document; getTypes exposes it after processing.
    */
   private TypeTable typeList;
   private int userTypeStyle;
   public static final int SIMPLE_TYPE = 0;
   public static final int RANGED_TYPE = 1;
   public static final int RECORD_TYPE = 2;
   /**
    * Scratch values for the Type being processed, read by whichever builder processType creates.
    */
   private String typeName;
   private String storageType;
   private String defaultValue;
   private String lowerRange;
   private String upperRange;
   private String exceptionValue;
   /**
    * Builder for the current Type; while it is null, processType falls back to a simple type.
    */
   private UserTypeBuilder builder;

  /**
   * Constructors
   */
   public XTDLReader (String inf , boolean v){
      super(inf, v);                        // infile is xtdl or xsdl or xfdl file
   }

  public XTDLReader (String inf) {
      super(inf);
   }

  protected void setDefaults() {
     // The table is created only when absent, so calling setDefaults again keeps types already
     // inserted.
     if (typeList == null) typeList = new TypeTable();
     typeName = "";
     storageType = "";
     defaultValue = "";
     lowerRange = "";
     upperRange = "";
     exceptionValue = "";
     builder = null;
   }


  /**
   * A simple test driver for the class
   */
   public static void main (String[] argv) {
      if (argv.length != 1) {
         System.err.println ("Missing filename.");
         System.exit(1);
      }
      XTDLReader theApp;
      try {
         theApp = new XTDLReader(argv[0], true);      // create self and process the doc
         if (theApp == null && (theApp.defaultValue == null || theApp.userTypeStyle == SIMPLE_TYPE)) {
            System.exit(-1);
         }
      } 
      catch (Exception e) { 
         e.printStackTrace(); 
         System.exit(1); 
      }
      System.exit(0);
   }

  /**
   * Main driver, called by superclass to run through the doc
   */

   protected boolean processDoc() {
      // Only top-level elements named Type are handled; text nodes and other element names are
      // skipped.
      Node child = doc.getDocumentElement().getFirstChild();
      while (child != null) {
         if (child instanceof Element) {                                 // skip newlines etc.
            if (child.getNodeName().equals("Type")){
               processType(child);
            }
         }
         child = child.getNextSibling();
      }
      
      return true;
   }


   private void processType (Node n) {
      if (verbose) {
         System.out.println("  Processing Type - name: "
               + makeChildrenText(n.getAttributes().getNamedItem("typeName"))
               +" storageType: " + makeChildrenText(n.getAttributes().getNamedItem("storageType"))
               +" default: " + makeChildrenText(n.getAttributes().getNamedItem("default")));
      }
      // Clearing the builder keeps the previous Type's builder from being reused for this one.
      builder = null;
      userTypeStyle = SIMPLE_TYPE;
      typeName = makeChildrenText(n.getAttributes().getNamedItem("typeName"));
      storageType = makeChildrenText(n.getAttributes().getNamedItem("storageType"));
      defaultValue = makeChildrenText(n.getAttributes().getNamedItem("default"));
      // Only the first element child is examined, and the loop stops there. For example, a Type
      // whose first element is a Field with two more Field siblings becomes one record of three
      // fields.
      Node child = n.getFirstChild();
      while (child != null) {
         if (child instanceof Element)  {
            processComplexUserType(child);
            break;
         }
         child = child.getNextSibling();
      }
      
      // No Range or Field child was found, so the Type is built from its name and storage type
      // alone.
      if (builder == null)
         processSimpleType();
      
      if (builder != null)
         addUserType( builder.makeUserType() );
      
   }

   private void processComplexUserType(Node child) {
         if (child.getNodeName().equals("Range")) {
            processRangedType(child);
         }
         else
            if (child.getNodeName().equals("Field")) {
               processRecordType(child);
            }
   }
   
   public void addUserType(UserType t){
      if (verbose) System.out.println("ADDING Type: "+t.getName());
      // insert returns the slot number, which the verbose message uses to read the stored type
      // back.
      int tNum = typeList.insert(t);
      if (verbose) System.out.println("Added Type: " + typeList.get(tNum) + " as # " + tNum);
   }
  /** 
   * Tease apart a simple (non-compound) user type
   */ 
   private void processSimpleType() {
      if (verbose) System.out.println("   Within processSimpleType ");
      builder = new UserTypeBuilder( typeName, storageType);
   }
  /** 
   * Tease apart a range
   */ 
   private void processRangedType(Node n) {
      if (verbose) System.out.println("   Within ProcessRangedType:"
            +" Lower: " + makeChildrenText(n.getAttributes().getNamedItem("lower"))
            +" Upper: " + makeChildrenText(n.getAttributes().getNamedItem("upper"))
            +" exception: " + makeChildrenText(n.getAttributes().getNamedItem("exception"))
            );
      
      // Each value is replaced only when the attribute text is non-null; otherwise it keeps what
      // it held before, either the empty string from setDefaults or a value from an earlier Range.
      if (makeChildrenText(n.getAttributes().getNamedItem("lower")) != null) {
         lowerRange = makeChildrenText(n.getAttributes().getNamedItem("lower"));
      }
      
      if (makeChildrenText(n.getAttributes().getNamedItem("upper")) != null) {
         upperRange = makeChildrenText(n.getAttributes().getNamedItem("upper"));
      }
      
      if (makeChildrenText(n.getAttributes().getNamedItem("exception")) != null) {
         exceptionValue = makeChildrenText(n.getAttributes().getNamedItem("exception"));
      }

      // Bounds and exception are passed to the builder as raw text, unparsed.
      builder = new RangedTypeBuilder(typeName, storageType, lowerRange, upperRange, exceptionValue);
   }
   
  /** 
   * Tease apart a record type processRecordType(node)
   */
   private void processRecordType(Node n) {
      if (verbose) System.out.println("   Within processRecordType ");
      
      // collect all the fields, but make one record descriptor
      RecordDescriptorBuilder tempType = new RecordDescriptorBuilder(typeName);
      
      // The walk starts at the Field node passed in and continues through all later siblings.
      // Every subsequent Field element of the Type therefore joins the same record, and non-Field
      // elements between them are skipped.
      while (n != null) {
         if (n instanceof Element) {
            if (n.getNodeName().equals("Field")) {
               if (verbose) System.out.println("       adding field: "
                     + makeChildrenText(n.getAttributes().getNamedItem("fieldName")) 
                     + " of type: " 
                     + makeChildrenText(n.getAttributes().getNamedItem("fieldType")));
               tempType.addField(
                     makeChildrenText(n.getAttributes().getNamedItem("fieldName")), 
                     makeChildrenText(n.getAttributes().getNamedItem("fieldType")));
            }
         }
         
         n = n.getNextSibling();
      }
      
      // create builder after collecting all the fields
      builder = tempType;                        

   } 
   
   
   public String getTypeName() {
      return typeName;
   }
   
   /**
    * Returns the builder of the most recently processed Type, or null if none has been processed.
    */
   public UserTypeBuilder getBuilder() {
      return builder;
   }
   
   public TypeTable getTypes() {
      return typeList;
   }
}
