package edu.lormedex.sdb.common;

import edu.lormedex.sdb.datasource.BasicBlock;
import edu.lormedex.sdb.datasource.CompositeBlock;
import edu.lormedex.sdb.datasource.DataBlock;
import edu.lormedex.sdb.datasource.ISBounds;

import java.io.PrintStream;
import java.util.ArrayList;

/** 
 * A RecordDescriptor provides a description of the structure of a 
 * Record: the number of attributes and 
 * the type of each attribute. The description
 * includes methods to deliver information 
 * about a particular record of this type.
 */

public class RecordDescriptor extends UserType implements Cloneable {   
    
    /**
     * The RecordDescriptors attributes (fields) and their 
     * associated information.
     */
    protected AttributeDescriptor[] defs;

    /**
     * The TypeTable used if this RecordDescripter 
     * has user type fields. Otherwise, it is null.
     */
    protected TypeTable types;

    /**
     * The offset (in bytes) of each attribute
     * in a Values object containing records of the type
     * defined by this RecordDescriptor.
     */
    protected int byteOffsets[];

    /**
     * The number of bytes needed to store a record of the type
     * described by this RecordDescriptor.
     */
    protected int byteSize;

    /** 
     * The storage type for each attribute. See UserType class.
     * @see UserType
     */
    private int[][] storageTypeCounts;
    private int[] storageTypes;

    /**
     * The largest number of bytes needed to store an 
     * attribute from this RecordDescriptor.
     */
    private int maxByteSize;

    /** 
     * The distinct storage types used by the fields
     * and the number of fields using each.
     */
    private int[] typesUsed;
    private int[] typesUsedCount;

    /** 
     * A inner class used when collecting the storage type information.
     */
    private class TypeCount {
	public int type;
	public int count;
	
	TypeCount (int stype, int num) {
	    type = stype;
	    count = num;
	}
    }

    /**
     * The types used in the descriptor and the number of
     * each used. The values are TypeCount objects.
     */
    protected ArrayList typeCounters = new ArrayList();

    //-----------------------------
    // Constructors
    //-----------------------------

    /**
     * Create an record descriptor with no user type fields
     * and assign it the name "".
     * @param attrs A vector of the attribute descriptions.
     * This constructor only works if no user types 
     * are specified. If user types are used, 
     * then the constructor with a TypeTable argument
     * must be used.
     * @see RecordDescriptor#RecordDescriptor(TypeTable, AttributeDescriptor[])
     */
    public RecordDescriptor (AttributeDescriptor[] attrs) {
	this ("", attrs);
    }

    /**
     * Create an record descriptor with no user type fields.
     * @param name The name of the descriptor.
     * @param attrs A vector of the attribute descriptions.
     * This constructor only works if no user types 
     * are specified. If user types are used, 
     * then the constructor with a TypeTable argument
     * must be used.
     * @see RecordDescriptor#RecordDescriptor(TypeTable, AttributeDescriptor[])
     */
    public RecordDescriptor (String name, AttributeDescriptor[] attrs) {
	// Passes the record storage type (11) to UserType, whatever the attribute types are.
	// getStorageType() below gives the finer answer.
	super(name, 11);
	// The array is cloned so the caller can't change this layout through it later. The
	// AttributeDescriptor elements themselves are shared.
	defs = (AttributeDescriptor[]) attrs.clone();
	types = null;

	for (int i = 0; i < attrs.length; ++i)
	    if (attrs[i].isUserType ()) {
		IllegalArgumentError iae = new IllegalArgumentError
		    (1, "Attribute " + i + 
		     " is a user type and requires a TypeTable.");
	    }

	// makeOffsets must run before anything reads byteSize or byteOffsets. makeStorageTypeInfo
	// fills storageTypes, typesUsed and typesUsedCount, which getStorageType(), createDatum,
	// createValues and createDataBlock all rely on.
	makeOffsets ();
	makeStorageTypeInfo ();
    }

    /**
     * Create an record descriptor for fields with user type 
     * fields and assign it the name "".
     * @param attrs A vector of the attribute descriptions.
     * This constructor call assumes that some fields are 
     * UserTypes and that their types are defined in the Type Table.
     * @param types The TypeTable to be used for this RecordDescriptor.
     */
    public RecordDescriptor (TypeTable types,
			     AttributeDescriptor[] attrs) {
      this("", types, attrs);
    }

    /**
     * Create an record descriptor for fields with user type fields.
     * @param name The name of the descriptor.
     * @param attrs A vector of the attribute descriptions.
     * This constructor call assumes that some fields are 
     * UserTypes and that their types are defined in the Type Table.
     * @param types The TypeTable to be used for this RecordDescriptor.
     */
    public RecordDescriptor (String name, 
			     TypeTable types, 
			     AttributeDescriptor[] attrs) {
	super(name, 11);
	defs = (AttributeDescriptor[]) attrs.clone();
	this.types = types;
	// Same derivation as the TypeTable-free constructor. defs[i].byteSize() and getStorageType()
	// are what let user-type fields contribute their sizes and storage types here.
	makeOffsets ();
	makeStorageTypeInfo ();
    }

    /**
     * Create an record descriptor associated with the unnamed record 
     * with only simple primitive attribute types.
     * @param typeSpec A codes for the attributes' storage types:
     * 'd'=double, 'f'=float, 'i'=int, 's'=short, 'b'=byte.
     * No Type Table is needed for this special RecordDescriptor
     */
    public RecordDescriptor (String typeSpec) {
	this (createAttrDescriptorArray (typeSpec));
    }

    /**
     * Create an record descriptor associated with the named record 
     * with only simple primitive attribute types.
     * @param name The name associated with the record.
     * @param typeSpec A codes for the attributes' storage types:
     * 'd'=double, 'f'=float, 'i'=int, 's'=short, 'b'=byte.
     * No Type Table is needed for this special RecordDescriptor.
     */
    public RecordDescriptor (String name, String typeSpec) {
	this (name, createAttrDescriptorArray (typeSpec));
    }

    /**
     * Create an RecordDescriptor for a record associated with 
     * a given storage types.
     * @param typeSpec The type of the attributes in this record.
     * @param numAttr The number of attributes.
     * No Type Table is needed for this special RecordDescriptor.
     */
    public RecordDescriptor (char typeSpec, int numAttr) {
	this (createAttrDescriptorArray (typeSpec, numAttr));
    }
    
    /**
     * Create an RecordDescriptor for a record associated with 
     * a given storage types.
     * @param name The name of record associated with this descriptor.
     * @param typeSpec The type of the attributes in this record.
     * @param numAttr The number of attributes.
     * No Type Table is needed for this special RecordDescriptor.
     */
    public RecordDescriptor (String name, char typeSpec, int numAttr) {
	this (name, createAttrDescriptorArray (typeSpec, numAttr));
    }
    
    /** 
     * Create a RecordDescriptor for a subset of the fields. This 
     * does explicit field rearrangement according to the
     * ordering in the field mapper information.
     * @param fm The FieldIDMapper containing the desired subset
     *             of fields and their mapping order.
     */
    public RecordDescriptor project (FieldIDMapper fm) {
	// A null mapper returns this same object, not a copy.
	if (fm == null) return this;
	
	// collect the selected attributes in mapper order
	AttributeDescriptor[] newAD = new AttributeDescriptor[fm.size()];
	for (int i = 0; i < fm.size() ; i ++){
	    newAD[i] = defs[fm.toComposite(i)];
	}
	return new RecordDescriptor (newAD);
    }

    /**
     * Create a RecordDescriptor for a subset of the fields. This 
     * does explicit field rearrangement according to the
     * ordering in the FieldIDMapper.
     * @param FIDMapper The FieldIDMapper containing the desired subset
     *                  of fields and their mapping order.
     * @see FieldIDMapper
     */
	public RecordDescriptor create (FieldIDMapper FIDMapper) {
		if (FIDMapper == null) return this;

		// Each component field is scattered to its composite position. For example, component
		// {3,1,2} with composite {0,1,2} gives attri[0]=defs[3], attri[1]=defs[1],
		// attri[2]=defs[2].
		int[] cpnFids = FIDMapper.getComponentFields();
		int[] cpsFids = FIDMapper.getCompositeFields();
			
		// place each component attribute at its composite position
		AttributeDescriptor[] attri = 
		new AttributeDescriptor[cpnFids.length];

		try {
			for (int i = 0; i < cpnFids.length; i ++){
				attri[cpsFids[i]] = defs[cpnFids[i]];
			}
		} catch (ArrayIndexOutOfBoundsException ex) {
			SDBError sdbe = new SDBError (1, 
				"Invalid FieldIDMapper for RecordDescriptor.create. "
				+ "Component field size: " + cpnFids.length + 
				" Composite field size; " + cpsFids.length);
			// When either index array doesn't fit, this falls back to project(FieldIDMapper),
			// which orders fields by toComposite instead.
			return project (FIDMapper);
		}

		return new RecordDescriptor(attri);
	}

	/** 
	 * Create a RecordDescriptor for a subset of the fields. This 
	 * does explicit field rearrangement according to the
	 * ordering in the RecordSpec.
	 * @param rs The RecordSpec containing the desired subset
	 *             of fields and their order.
	 * @see #project(RecordSpec)
	 */
	public RecordDescriptor create (RecordSpec rs) {
		return project (rs);
	}
    
    /** 
     * Create a projection that has explicit field rearrangement 
     * according to the given RecordSpec.
     * @param rs The RecordSpec containing the desired subset
     *             of fields and their mapping order.
     */
    public RecordDescriptor project (RecordSpec rs) {
    	// A null spec returns this same object, not a copy.
    	if (rs == null) return this;
    	
    	// start by getting a copy of the attributes
    	int[] fields = rs.getFieldNumbers();
    	// This local defs shadows the field. Here each selected descriptor is copied, unlike
    	// project(FieldIDMapper), which shares them.
    	AttributeDescriptor[] defs = new AttributeDescriptor [fields.length];
    	for (int i = 0; i < fields.length ; i ++){
    	    defs[i] = this.defs[fields[i]].copy();
    	}
    	return new RecordDescriptor(defs);
        }

    //-----------------------------
    // Static Methods
    //-----------------------------

    /** 
     * 
     * Create an attribute descriptor array to be used by the 
     * RecordDescriptor constructors.
     * @param typeSpec The string of types in the attributes of this record.
     */
    protected static AttributeDescriptor[] 
	createAttrDescriptorArray (String typeSpec) {
	// Only these five letters produce attributes; any other character is skipped rather than
	// rejected.
	String validChars = "dfisb";
	int validCharCount = 0;
	// A first pass counts the valid letters so the array is sized exactly. For example, "dxf"
	// gives 2 attributes and "" gives none.
	for (int i = 0; i < typeSpec.length (); i++)
	    if (validChars.indexOf (typeSpec.charAt(i)) >= 0) validCharCount ++;
	if (validCharCount < typeSpec.length ()) {
	    SDBError err = new SDBError (1, "Invalid type specification in string: " + typeSpec + ".  Ignoring bad characters.");
	}
	
	AttributeDescriptor[] ad = new AttributeDescriptor [validCharCount];
	int valid = 0;
	for (int i = 0; i < typeSpec.length (); i++){
	    switch (typeSpec.charAt (i)) {
	    // Each letter maps to a storage type code: d→9, f→8, i→7, s→5, b→2. Attribute names are
	    // left empty.
	    case 'd':
		ad[valid++] = new AttributeDescriptor(9,"");
		break;
	    case 'f':
		ad[valid++] = new AttributeDescriptor(8,"");
		break;
	    case 'i':
		ad[valid++] = new AttributeDescriptor(7,"");
		break;
	    case 's':
		ad[valid++] = new AttributeDescriptor(5,"");
		break;
	    case 'b':
		ad[valid++] = new AttributeDescriptor(2,"");
		break;
	    default:
		break;
	    }
	}
	return ad;
    }
    
    /** 
     * <p>
     * 
     * Create an attribute descriptor array to be used by the 
     * RecordDescriptor constructors.
     * </p>
     * @param typeSpec The type code of every attribute in this record.
     * @param numAttr The number of attributes in this record.
     */
    protected static AttributeDescriptor[] 
	createAttrDescriptorArray (char typeSpec, int numAttr) {
	// numAttr must not be negative, because StringBuffer rejects a negative capacity. Zero yields
	// an empty descriptor. For example, ('d', 4) becomes "dddd".
	StringBuffer sb = new StringBuffer (numAttr);

	for (int i = 0; i < numAttr; ++i)
	    sb.append (typeSpec);
	return createAttrDescriptorArray (sb.toString());
    }

    //-----------------------------
    // Public Methods
    //-----------------------------

    protected RecordDescriptor() {
	// This leaves every derived array null, and only clone() fills them in. The other methods
	// assume defs is set.
	super(new String(""), 11);
	defs = null;
	types = null;
    }

    /**
     * Fields are packed back to back with no alignment padding. For example, sizes 8, 4, 4, 2 give
     * offsets 0, 8, 12, 16, byteSize 18 and maxByteSize 8.
     */
    protected void makeOffsets () {
	int size = defs.length;
	int offset = 0;

	byteOffsets = new int[size];
	maxByteSize = 0;

	for (int i = 0; i < size; ++i) {
	    byteOffsets[i] = offset;
	    // This local byteSize shadows the field, so the field is only assigned once the loop ends.
	    int byteSize = defs[i].byteSize ();
	    maxByteSize = (byteSize > maxByteSize) ? byteSize : maxByteSize;
	    offset = offset + byteSize;
	}

	byteSize = offset;
    }


    public RecordDescriptor copy() {
        return (RecordDescriptor)clone();
    }
    
    @Override
    public Object clone() {
	// Starts from the bare constructor and copies every derived array. typeCounters is not copied,
	// so the copy starts with an empty list.
	RecordDescriptor copy = new RecordDescriptor();

	// defs: the AttributeDescriptors themselves are shared, not cloned.
	if (defs != null) {
	    copy.defs = new AttributeDescriptor[defs.length];
	    System.arraycopy(defs, 0, copy.defs, 0, defs.length);
	}

	// byteOffsets
	if (byteOffsets != null) {
	    copy.byteOffsets = new int[byteOffsets.length];
	    System.arraycopy(byteOffsets, 0, copy.byteOffsets, 0, byteOffsets.length);
	}
	
	// storageTypeCounts: is two-dimensional, so this clone is
	// shallow and the inner arrays are shared.
	if (storageTypeCounts != null) {
	    copy.storageTypeCounts = (int[][])storageTypeCounts.clone();
	}

	// storageTypes
	if (storageTypes != null) {
	    copy.storageTypes = new int[storageTypes.length];
	    System.arraycopy(storageTypes, 0, copy.storageTypes, 0, storageTypes.length);
	}

	// byteSize
	copy.byteSize = byteSize;

	// types: the TypeTable is shared, not cloned.
	copy.types = types;

	// maxByteSize
	copy.maxByteSize = maxByteSize;

	// typesUsed
	copy.typesUsed = new int[typesUsed.length];
	System.arraycopy(typesUsed, 0, copy.typesUsed, 0, typesUsed.length);

	// typesUsedCount
	copy.typesUsedCount = new int[typesUsedCount.length];
	System.arraycopy(typesUsedCount, 0, copy.typesUsedCount, 0, typesUsedCount.length);

        return copy;
    }

    @Override
    public boolean equals (Object o) {
	// Equality compares only the attribute descriptors in order. Name and TypeTable are ignored.
	if (!(o instanceof RecordDescriptor)) return false;
	RecordDescriptor r = (RecordDescriptor)o;
	int size = defs.length;

	if (r.size() != size)
	    return false;
	
	for (int i = 0; i < size; ++i)
	    if (!defs[i].equals(r.defs[i]))
		return false;
	
	return true;
    }

    /**
     * An out-of-range index reports an SDBError and returns 0 instead of throwing.
     */
    public final int getStorageType (int index) {
	try {
	    return storageTypes [index];
	}
	catch (ArrayIndexOutOfBoundsException e) {
	    SDBError err = new SDBError 
		(1, "Invalid attribute index: " + index);
	    return 0;
	}
    }

    
    /**
     * Return an int array
     * with the storage types of the components.
     * The ordering is that of the canonical order of fields.
     */ 
    public final int[] getStorageTypes() {
	// Returns a copy, so callers can't alter the stored types.
	return (int[]) storageTypes.clone();
    }
    
    /**
     * Return a storage type for the record. 
     * If the record is composed of fields with mixed storage types,
     * its storage type is the record type (11).
     */ 
    @Override
    public final int getStorageType() {
	// No fields reports an error and answers 8. Two or more distinct storage types answer the
	// record type 11. Otherwise the single shared type is returned.
	if (typesUsed.length == 0) {
	    SDBError err = new SDBError 
		(2, "No fields. Can't determine a type.");
	    return 8;
	}
	else if (typesUsed.length > 1) {
	    return 11;
	}
	else
	    return typesUsed[0];
    }
    
    
    /**
     * Return true if the <code>index</code> attribute is a userType .
     */
    public final boolean isUserType(int index) {
	return defs[index].isUserType ();
    }
    
    
    public String[] getFieldNames() {
	String[] names = new String[getNumAttributes()];
	for (int i = 0; i < names.length; i++) {
	    names[i] = defs[i].name();
	}
	return names;
    }
    
    public String[] getFieldTypes() {
	String[] names = new String[getNumAttributes()];
	for (int i = 0; i < names.length; i++) {
	    names[i] = defs[i].getTypeName();
	}
	return names;
    }
    
    public String name (int index) {
	return defs[index].name ();
    }
    
    public final AttributeDescriptor getAttribute (int i) {
	return defs[i];
    }
    
    public final int size() {
	return defs.length;
    }
    
    public final int getNumAttributes() {
	return defs.length;
    }
    
    public final int byteSize() {
	return byteSize;
    }
    
    public final int byteOffset (int attributeNumber) {
	return byteOffsets [attributeNumber];
    }
    

    /**
     * Linear search over the distinct types seen so far; returns null when the type has not been
     * seen.
     */
    private TypeCount findTypeCount (int storageType) {
	for (int i = 0; i < typeCounters.size (); i++) {
	    TypeCount entry = (TypeCount) typeCounters.get (i);
	    if (entry.type == storageType) return entry;
	}
	return null;
    }

    /**
     * Distinct types are recorded in order of first appearance. For example, storage types 7, 9,
     * 7, 2 give typesUsed {7,9,2} and typesUsedCount {2,1,1}. This must run only once per
     * instance, since typeCounters is appended to and never cleared.
     */
    protected void makeStorageTypeInfo () {
	storageTypes = new int[defs.length];
	for (int i = 0; i < defs.length; i++) {
	    storageTypes [i] = defs[i].getStorageType ();
	    
	    TypeCount entry = findTypeCount (storageTypes [i]);
	    if (entry == null) 
		typeCounters.add (new TypeCount (defs[i].getStorageType (), 1));
	    else entry.count++;
	}

	typesUsed = new int [typeCounters.size ()];
	typesUsedCount = new int [typeCounters.size ()];
	for (int i = 0; i < typeCounters.size (); i++) {
	    TypeCount entry = (TypeCount) typeCounters.get (i);
	    typesUsed[i] = entry.type;
	    typesUsedCount[i] = entry.count;
	}
    }
    
    public int getNumUsedTypes () {
	return typesUsed.length;
    }
    
    public int[] getUsedTypes () {
	return (int[]) typesUsed.clone ();
    }
    
    /**
     * index selects a distinct used type, not an attribute. Out of range reports an SDBError and
     * returns 0.
     */
    public int getUsedType (int index) {
	try {
	    return typesUsed [index];
	}
	catch (ArrayIndexOutOfBoundsException e) {
	    SDBError err = new SDBError 
		(1, "Invalid attribute index: " + index);
	    return 0;
	}
    }
    
    /**
     * Indexed the same way as getUsedType. Out of range reports an SDBError and returns 0.
     */
    public int getUsedTypeCount (int index) {
	try {
	    return typesUsedCount [index];
	}
	catch (ArrayIndexOutOfBoundsException e) {
	    SDBError err = new SDBError 
		(1, "Invalid attribute index: " + index);
	    return 0;
	}
    }
    
    public final int getMaxAttributeByteSize () {
	return maxByteSize;
    }
    
    @Override
    public String toString () {
	return toString("");
    }
    
    public String toString (String indent) {
	int size = defs.length;
	StringBuffer result = new StringBuffer (super.toString() );
	result.append (" {");
	int i;

	// Stops one short so the last attribute gets no trailing separator. With no attributes the
	// output ends in "{} >>".
	for (i = 0; i < size-1; ++i) {
	    result.append (defs[i]);
	    result.append (", ");
	}
	
	if (size > 0) {
	    result.append (defs[i]);
	}
	result.append ("} >>");

	return result.toString();
    }
    
    public int[] attributeByteSizes () {
	int size = defs.length;
	int[] byteSizes = new int [size];
	
	for (int i = 0; i < size; ++i) {
	    byteSizes [i] = defs [i].byteSize ();
	}
	
	return byteSizes;
    }
    
    /**
     * Returns the internal array itself, not a copy. Changing it changes the offsets this
     * descriptor reports.
     */
    public int[] byteOffsets () {
	return byteOffsets;
    }
    
    /**
     * Creates a Datum compatible with the fields defined in this
     * RecordDescripter. The storage associated with this Datum is not initialized.
     * @return a Datum used to get/set data in this field.
     */
    public Datum createDatum () {
	Datum retDatum = null;
	// A uniform record gets a Datum of that primitive kind with one slot per attribute. Mixed
	// types (11) and unlisted codes both get a MixedDatum built from this descriptor.
	switch (getStorageType()) {
	// byte-sized storage types
	case 1:
	case 2:
	case 3:
	case 4:
	    retDatum = new ByteDatum(defs.length);
	    break;
	// short-sized storage types
	case 5:
	case 6:
	    retDatum = new ShortDatum(defs.length);
	    break;
	case 7:
	    retDatum = new IntDatum(defs.length);
	    break;
	case 8:
	    retDatum = new FloatDatum(defs.length);
	    break;
	case 9:
	    retDatum = new DoubleDatum(defs.length);
	    break;
	case 11:
	    SDBError err2 = new SDBError (2, "Record type not supported.");
	    retDatum = new MixedDatum(this);
	    break;
	default:
	    SDBError err = new SDBError 
		(2, " Type not supported:" + typesUsed[0]);
	    retDatum = new MixedDatum(this);
	}
	return retDatum;
    }

    public Datum createDatum (RecordSpec rs) {
	// The projection's own storage types decide the Datum kind, so a subset of uniform fields from
	// a mixed record gets a primitive Datum.
	return project(rs).createDatum();
    }

    public Datum createDatum (FieldIDMapper fm) {
	return project(fm).createDatum();
    }
    
    /**
     * Creates a Datum compatible with the fields defined in this
     * RecordDescripter. The storage associated with this Datum 
     * is initialized to <code>d</code>. 
     * @param d Sample data. This sample must have fields that correspond
     * to the fields contained in this RecordDescriptor.
     * @return a Datum used to get/set data in this field.
     */
    public Datum createDatum (Datum d) {
	Datum retDatum = createDatum();
	// d supplies the initial contents. Its fields must line up with the new Datum's.
	d.copyTo (retDatum);
	return retDatum;
    }
	
      /**
       * Creates a Datum compatible with the fields defined in this
       * RecordDescripter. The storage associated with this Datum is
       * initialized to <code>d</code>. 
       * @param d Sample data. This sample should have fields that correspond
       * to the fields described by the RecordSpec. 
       * @param spec RecordSpec describing the fields in the Datum created.
       * @return a Datum used to get/set data in this field.
       */
    public Datum createDatum (Datum d, RecordSpec spec) {
	// The Datum is shaped by the spec's projection, not by the full record.
	Datum retDatum = createDatum(spec);
	d.copyTo (retDatum);
	return retDatum;
    }
	
      /**
       * Creates a Datum compatible with the fields defined in this
       * RecordDescripter. The storage associated with this Datum is
       * initialized to <code>d</code>. 
       * @param d Sample data. This sample should have fields that correspond
       * to the fields described by the FieldIDMapper. 
       * @param fim FieldIDMapper describing the fields in the Datum created.
       * @return a Datum used to get/set data in this field.
       */
	public Datum createDatum(Datum d, FieldIDMapper fim) {
		Datum retDatum = createDatum(fim);
		d.copyTo (retDatum);
		return retDatum;
	}

	/**
     * Creates a new Values compatible with the fields of
     * this RecordDescriptor. 
     * @param numEntries The size of the Values array.
     */
    public Values createValues (int numEntries) {
	Values retValues = null;
	// Capacity is entries times attributes. For example, 10 entries of a 3-attribute record hold
	// 30 values; a mixed record holds entries times byteSize() bytes. The type selection matches
	// createDatum.
	switch (getStorageType()) {
	// byte-sized storage types
	case 1:
	case 2:
	case 3:
	case 4:
	    retValues = new ByteValues(numEntries * this.getNumAttributes());
	    break;
	// short-sized storage types
	case 5:
	case 6:
	    retValues = new ShortValues(numEntries * this.getNumAttributes());
	    break;
	case 7:
	    retValues = new IntValues(numEntries * this.getNumAttributes());
	    break;
	case 8:
	    retValues = new FloatValues(numEntries * this.getNumAttributes());
	    break;
	case 9:
	    retValues = new DoubleValues(numEntries * this.getNumAttributes());
	    break;
	case 11:
	    SDBError err2 = new SDBError (2, "Record type not supported.");
	    retValues = new MixedValues(this, numEntries * this.byteSize());
	    break;
	default:
	    SDBError err = new SDBError 
		(2, " Type not supported:" + typesUsed[0]);
	    retValues = new MixedValues(this, numEntries * this.byteSize());
	}
	return retValues;
    }
    
    /**
     * Create a new data block associated with this record descriptor.
     * @param bnds The bounds to be used for the block.
     */
    public DataBlock createDataBlock (ISBounds bnds) {
	// After the error is reported, execution continues. Zero used types is not 1, so an empty
	// descriptor falls through to a CompositeBlock.
	if (typesUsed.length == 0) {
	    SDBError err = new SDBError 
		(1, "No fields. Can't create a Datum.");	
	}

	// check to see if all fields have only one type.
	// if so, create a basic block
	if (typesUsed.length == 1) 
	    return new BasicBlock (bnds, this);

	// otherwise create a composite block
	else
	    return new CompositeBlock (bnds, this);
    }
    
    /**
     * Create a new data block associated with this record descriptor.
     * @param bnds The bounds to be used for the block.
     * @param rs The fields in the spec are included in the block.
     */
    public DataBlock createDataBlock (ISBounds bnds, RecordSpec rs) {
	// The block type depends on the projected fields only.
	return project(rs).createDataBlock(bnds);
    }
    
	/**
	 * Create a new data block associated with this record descriptor.
	 *
	 * @param bnds The bounds to be used for the block.
	 * @param fm The fields in the mapper are included in the block.
	 */
	public DataBlock createDataBlock(ISBounds bnds, FieldIDMapper fm) {
		return project(fm).createDataBlock(bnds);
	}

    
    /**
     * A test driver for this class.
     *
     * @param args If there are no args, the testCodes defaults to "cdbta".
     *             If there is one arg and it is "-h" or "-?", usage is printed.
     *             Otherwise, the testCodes will be args[0].
     */
    public static void main (String args[]) {
	String testCodes = "cdbta";
	if (args.length == 0)
	    testCodes = "cdbta";
	else if (args[0].equals ("-h") || args[0].equals ("-?")) {
	    usage (System.out);
	    return;
	}
	else testCodes = args[0];

	// Each letter present runs its test once, in this fixed order, regardless of the order of
	// letters in testCodes.
	if (testCodes.indexOf ('c') >= 0) testConstruction ();
	if (testCodes.indexOf ('b') >= 0) testCreateDataBlock ();	
	if (testCodes.indexOf ('d') >= 0) testCreateDatum ();
	if (testCodes.indexOf ('t') >= 0) testUserTypes ();
	if (testCodes.indexOf ('a') >= 0) testAccessors ();
    }

    private static void usage (PrintStream out) {
	out.println ("Usage: java RecordDescriptor [-h] [-?] [testcodes]");
	out.println ("    where   -h or -? prints this output.");
	out.println ("            testcodes is a string composed of single chars");
	out.println ("               that identify tests to be run:");
	out.println ("               c - constructors, create, and project methods.");
	out.println ("               d - createDatum methods.");
	out.println ("               b - createDataBlock methods.");
	out.println ("               t - test UserType code.");
	out.println ("               a - test accessor (set/get) methods.");
	out.println (" No 'testcodes' argument means: do all tests.");
    }

    private static void testConstruction () {
	System.out.println
	    ("++++++++++++++++++++Constructors++++++++++++++++++++++");

	AttributeDescriptor[] adInts = 
	{ new AttributeDescriptor(7,"ientry0"),
	  new AttributeDescriptor(7,"ientry1"),
	  new AttributeDescriptor(7,"ientry2") };

    	RecordDescriptor rd1 = new RecordDescriptor (adInts);
	System.out.println ("( AD[] ):" +  rd1);
	
	RecordDescriptor rd2 = new RecordDescriptor ("ffff");
	System.out.println ("( \"ffff\" ):" +  rd2);

	RecordDescriptor rd3 = new RecordDescriptor ('d', 4);
	System.out.println ("( 'd', 4 ):" +  rd3);
	
	RecordDescriptor rd4 = new RecordDescriptor ("rd4", adInts);
	System.out.println ("( \"rd4\", AD[] ):" +  rd4);

	RecordDescriptor rd5 = new RecordDescriptor ("rd5", "difs");
	System.out.println ("( \"rd5\", \"difs\" ):" +  rd5);
	
	RecordDescriptor rd6 = new RecordDescriptor ("rd6", 'd', 4);
	System.out.println ("( \"rd6\", 'd', 4 ):" +  rd6);

	// On "difs" the spec [3,1,2] selects the s, i and f fields in that order.
	RecordDescriptor rd7 = rd5.project(new RecordSpec (new int[] {3, 1, 2}));
	System.out.println ("rd5.project( rs[3,1,2] ):" +  rd7);

	FieldIDMapper fidm = new FieldIDMapper (new int[]{0, 1, 2},
						new int[]{3, 1, 2});
	RecordDescriptor rd8 = rd5.project(fidm);
	System.out.println ("project( fidm ):" +  rd8);

	System.out.println
	    ("+++++++++++++++++++++++++++++++++++++++++++++++++++++++");
	System.out.println("");
	System.out.println("");
    }

    private static void testCreateDataBlock () {
    }
    
    private static void testAccessors () {
    }
    
    private static void testCreateDatum () {
	AttributeDescriptor[] adInts = 
	{ new AttributeDescriptor(7,"ientry0"),
	  new AttributeDescriptor(7,"ientry1"),
	  new AttributeDescriptor(7,"ientry2") };

    	RecordDescriptor rdInts = new RecordDescriptor (adInts);
	Datum di = rdInts.createDatum();
	if (di instanceof IntDatum)
	    System.out.println("---Got IntDatum-----");
	else System.out.println ("*** Error: should be IntDatum. Got: " +
				 di.getClass());

	AttributeDescriptor[] adShorts = 
	{ new AttributeDescriptor(5,"sentry0"),
	  new AttributeDescriptor(5,"sentry1"),
	  new AttributeDescriptor(5,"fentry2") };

    	RecordDescriptor rdShorts = new RecordDescriptor (adShorts);
	Datum ds = rdShorts.createDatum();
	if (ds instanceof ShortDatum)
	    System.out.println("---Got ShortDatum-----");
	else System.out.println ("*** Error: should be ShortDatum. Got: " +
				 ds.getClass());


	AttributeDescriptor[] adFloats = 
	{ new AttributeDescriptor(8,"fentry0"),
	  new AttributeDescriptor(8,"fentry1"),
	  new AttributeDescriptor(8,"fentry2") };

    	RecordDescriptor rdFloats = new RecordDescriptor (adFloats);
	Datum df = rdFloats.createDatum();
	if (df instanceof FloatDatum)
	    System.out.println("---Got FloatDatum-----");
	else System.out.println ("*** Error: should be FloatDatum" +
				 "Got: " +
				 df.getClass());


	AttributeDescriptor[] adMixed = 
	{ new AttributeDescriptor(5,"sentry0"),
	  new AttributeDescriptor(7,"ientry1"),
	  new AttributeDescriptor(9,"dentry2") };

    	RecordDescriptor rdMixed = new RecordDescriptor (adMixed);
	Datum dm = rdMixed.createDatum();
	if (dm instanceof MixedDatum)
	    System.out.println("---Got MixedDatum-----");
	else System.out.println ("*** Error: should be MixedDatum. Got: " +
				 dm.getClass());

	dm.setShort (0, (short)0);
	dm.setInt   (1, 1);
	dm.setDouble(2, 2.0);
	System.out.println ("MixedDatum.toString(): " + dm.toString());
	System.out.println ("MixedDatum: < " +
			    dm.getShort (0) + ",  " +
			    dm.getInt   (1) + ",  " + 
			    dm.getDouble(2) + " > ");	
			    
	System.out.println
	    ("+++++++++++++++++++++++++++++++++++++++++++++++++++++++");
    }

    private static void testUserTypes () {
    	TypeTable ttable = new TypeTable(5);
    	RangedType p = new RangedType("Probability", 9, 0L, 1L);

        RangedType q = new RangedType("Quality", 7, 1L, 10L);
    
    	
    	int qNum = ttable.insert(q);
    	 int pNum = ttable.insert(p);
    	System.out.println("testUserTypes: qnum, pnum: " + qNum + " " + pNum);
    
    	AttributeDescriptor[] adArray = 
    	{ new AttributeDescriptor(ttable,"Probability", "chances"),
    	  new AttributeDescriptor(ttable,"Quality", "rating")};

    	RecordDescriptor rd = 
	    new RecordDescriptor (ttable, adArray);

        System.out.println(rd);

		int used[] = rd.getUsedTypes();
		int i;
		for(i = 0; i < used.length; i++){
		    System.out.println("number=" + rd.getUsedTypeCount(i) + " type=" +used[i]);
		}
		System.out.println("\n");

		// Mixes user-type fields with primitive ones. The loop prints one count per distinct
		// storage type, in order of first appearance.
		adArray = new AttributeDescriptor[]{ 
		new AttributeDescriptor(ttable,"Probability", "chances"),
		new AttributeDescriptor(ttable,"Quality", "rating"),
		new AttributeDescriptor(7, "length"),
		new AttributeDescriptor(9, "Width"),
		new AttributeDescriptor(7, "Height"),
		new AttributeDescriptor(2, "Density")
		};
		rd = new RecordDescriptor(ttable, adArray);       
		used = rd.getUsedTypes();
		for(i = 0; i < used.length; i++){
		    System.out.println("number=" + rd.getUsedTypeCount(i) + " type=" + used[i]);
		}
    }
}
