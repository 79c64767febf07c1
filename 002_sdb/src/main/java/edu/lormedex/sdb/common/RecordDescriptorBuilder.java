package edu.lormedex.sdb.common;

import java.util.Vector;

/**
 * A  RecordDescriptorBuilder is a UserTypeBuilder implementation used for creating
 * RecordDescriptors from field names and field types.
 * @see UserTypeBuilder
 * @see RecordDescriptor
 */
public class RecordDescriptorBuilder extends UserTypeBuilder {
    private AttributeDescriptor[] defs;
    private TypeTable types;

    protected Vector fieldNames;
    protected Vector fieldTypes;
    
    /**
     * Create a new RecordDescriptorBuilder object.
     * This constructor also sets the TypeTable to null, creates
     * empty Vectors to contain field information
     * and calls super with the record type (11) argument.
     * @param n The name of this builder.
     */
    public RecordDescriptorBuilder (String n) {
	super (n, 11);
	setTypes(null);
	setDefaultFields();
    }
    
    /**
     * Create a new RecordDescriptorBuilder object.
     * This constructor assumes no user types and sets the TypeTable to null.
     * Super is called with the record type (11) argument.
     * @param n The name of this descriptor.
     * @param attrs The attributes of a record described by this descriptor.
     */
    public RecordDescriptorBuilder (String n, 
				    AttributeDescriptor[] attrs) {
	super (n, 11);
	setTypes(null);
	setAttributes(attrs);
	setDefaultFields();
    }
    
    /**
     * Create a new RecordDescriptorBuilder object.
     * This constructor also sets the TypeTable to types.
     * Super is called with the record type (11) argument.
     * @param n The name of this descriptor.
     * @param types The TypeTable to be used by this descriptor.
     * @param attrs The attributes of a record described by this descriptor.
     */
    public RecordDescriptorBuilder (String n, TypeTable types, AttributeDescriptor[] attrs) {
	super (n, 11);
	setTypes(types);
	setAttributes(attrs);
	setDefaultFields();
    }
    
    /**
     * Set the TypeTable  used to resolve
     * queries with user type fields.
     * @param t The TypeTable to be used by this descriptor.
     */
    public void setTypes(TypeTable t) {
	types = t;
    }
    
    /**
     * Get the TypeTable used by this record.
     */
    public TypeTable getTypes() {
	return types;
    }
    
    /**
     * Set the attributes of the record described by this descriptor.
     * @param a The attributes of a record described by this descriptor.
     */
    public void setAttributes(AttributeDescriptor[] a) {
	// The array is cloned so later changes by the caller don't reach the builder. The descriptors
	// themselves are shared.
	defs = (AttributeDescriptor[]) a.clone();
    }
    
    /**
     * Get the attributes of the record described by this descriptor.
     * @return a new array containing the attribute descriptors for this Record Descriptor.
     */
    public AttributeDescriptor[] getAttributes() {
	// Returns a copy of the array, so callers can't reorder or replace the builder's attributes.
	return (AttributeDescriptor[]) defs.clone();
    }
    
    private void setDefaultFields()
    {
	fieldNames = new Vector();
	fieldTypes = new Vector();
    }


    /**
     * Names and types are kept in parallel Vectors. The entries at the same index describe one
     * field, so both must always be added together.
     */
    public void addField(String n, String t)
    {
	fieldNames.addElement(n);
	fieldTypes.addElement(t);
    }

    /**
     * Returns a <code>UserType</code> object as indicated by this builder.
     * This overrides the method in the parent class.
     * @return <code>UserType</code> object as indicated by this builder.
     */
    
    @Override
    public UserType makeUserType() {
    	// The result is built only from fields added with addField. The attributes and TypeTable
    	// set on this builder are not used here.
    	int elements = fieldNames.size();
	int i = 0;
	AttributeDescriptor[] attrDescs = new AttributeDescriptor[elements];
	for (i = 0; i < elements; i++) {
	    // Each field's type string and name become one AttributeDescriptor. Field order is the
	    // order of addField calls.
	    attrDescs[i] = new AttributeDescriptor((String)fieldTypes.elementAt(i),(String)fieldNames.elementAt(i));
	}
	// Uses the TypeTable-free constructor, so the new descriptor holds no TypeTable.
	return new RecordDescriptor(getName(),attrDescs);
    }
    
    /**
     * Return a printable representation of this object.
     * @return a printable representation of this object.
     */
    
    @Override
    public String toString() {
	String s = super.toString();
	s+=" [";
	// Prints one "type name" line per added field.
	for (int i = 0; i < fieldNames.size(); i++) {
	    s+=(String)fieldTypes.elementAt(i);
	    s+=" ";
	    s+=(String)fieldNames.elementAt(i)+"\n";
	}
	s+="]";
	return s;
    }
	
    
    
}
