package edu.lormedex.sdb.common;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The TypeTable class is an integer range table key for the Types
 * in the SDB type system.  TypeTable is used by WorkSpaces to house
 * user defined types, and is a system wide constant for system defined
 * types.  The typeCodes (in TypeTable) are integers beginning
 * from 1, and are not assigned until a type is inserted into the TypeTable. 
 *
 */
public class TypeTable  {
    /**
     * This is returned by getTypeCode for an unknown name and by insert when a name conflicts.
     */
    public static final int invalidTypeCode = -1;

    protected ArrayList numberList;
    protected HashMap nameHash;
    /**
     * Codes start at 1, and code n is stored at numberList index n-1. Both get methods and
     * getTypeName depend on this offset.
     */
    protected int nextTypeNumber = 1;

    public TypeTable() {
	nameHash = new HashMap(15);
	numberList = new ArrayList(15);
	// register the built-in storage types 1..11
	for (int i=1; i <= 11; i++)
		insert_type(new StorageType(i));
    }

    public TypeTable(int capacity) {
	// The extra 15 leaves room for the eleven built-in types on top of the requested capacity.
	nameHash = new HashMap(capacity+15);
	numberList = new ArrayList(capacity+15);
	// Both constructors register the same built-ins, so if their eleven names are distinct the
	// first inserted type gets code 12.
	for (int i = 1; i <= 11; i++)
		insert_type(new StorageType(i));
    }

    /**
     * 
     * Inserts the given type into the TypeTable, and assigns it a type code.
     *
     * @param d - The type to be inserted into the TypeTable
     *
     */

	public int insert(UserType d) {
		return insert_type(d);
	}

	/**
	 * The name is the key. Reinserting an equal type returns its existing code and adds no entry.
	 * A different type under the same name reports IllegalArgumentError and returns -1. Entries
	 * are never removed, so codes are never reused.
	 */
	private int insert_type(Type d) {
		String name = d.getName();

		if (nameHash.containsKey(name))
		{
			Type t = get(name);

			if (t.equals(d))
				return getTypeCode(name);
			else
			{
				new IllegalArgumentError(1,"There is already a type named \"" + name +
				                         "\" in the type table that is not structurally equivalent");
				return invalidTypeCode;
			}
		}

		// The list append and the map entry must happen together, so the list position plus one
		// always equals the stored code.
		numberList.add(d);
		nameHash.put(name, new Integer(nextTypeNumber));
		return nextTypeNumber++;

	}

    /** 
     * Looks up a Type that is the referent of the given identifier and 
     * returns a reference to that Type.
     *
     * @param name name of the desired Type.
     * 
     * @return the Type called name.
     */
    public final Type get (String name) {
	if (nameHash.get(name) == null) {
	    return null;
	} else {
	    // unbox the index number and subtract one for the array
	    return (Type) numberList.get(((Integer) nameHash.get(name)).intValue()-1);
	}
    }

    /** 
     * Looks up a Type that is the referent of the given type code
     * and returns a reference to that Type.
     *
     * @param typeCode typeCode of the desired Type.
     *
     * @return the Type called typeCode.
     */
    public final Type get (int typeCode) {
	// A code below 1 or above size() throws IndexOutOfBoundsException from the ArrayList.
	// get(String) returns null for an unknown name instead.
	return (Type) numberList.get(typeCode -1);
    }

    /** 
     * Looks up the type code that is the referent of the given identifier.
     *
     * @param name name of the desired type.
     * 
     * @return the typeCode of the type name
     */
    public final int getTypeCode (String name) {
	Integer returnVal = (Integer) nameHash.get(name);
	if (returnVal == null) {
	    return invalidTypeCode;
	} else {
	    return returnVal.intValue();
	}
    }

    /** 
     * Looks up the type name that is the referent of the given type code.
     *
     * @param typeCode type code of the desired type.
     *
     * @return the name of typeCode.
     */
    public final String getTypeName (int typeCode) {
	return ((Type) numberList.get(typeCode - 1)).getName();
    }

 
    /** 
     * Returns the number of entries in the TypeTable
     *
     * @return the number of entries in the TypeTable
     */
    public final int size() {
	return numberList.size();
    }

    /** 
     * returns a formatted string representation
     *
     * @return a string representation of the table
     */

    public String toString() {
	StringBuffer result = new StringBuffer("TypeTable:\n\ttypecode\ttypename\n");


	int size = this.size();

	// The loop is 1-based to match the type codes.
	for (int i=1; i <= size; i++) {
	    result.append("\t");
	    result.append(i);
	    result.append("\t\t\t");
	    result.append(this.get(i));
	    result.append("\n");
	}
	return new String(result);
    }
    public static void main(String [] args)
    {
	TypeTable ttable = new TypeTable(5);
	RangedType probability = new RangedType("Probability", 8, 0, 1);
	RangedType luminosity = new RangedType("Luminosity", 7, 1, 10);
	int pNum= ttable.insert(probability);
	int aNum = ttable.insert(luminosity);
	System.out.println("typeCode " + pNum + " corresponds to:" + ttable.get(pNum));
	System.out.println("typeCode " + aNum + " corresponds to:" + ttable.get(aNum));
	System.out.println();
	System.out.println("The name \"Probability\" corresponds to:" + ttable.get("Probability"));
	System.out.println("The name \"Luminosity\" corresponds to:" + ttable.get("Luminosity"));

	// A structurally equal type under an existing name returns the earlier code.
	RangedType luminosity2 = new RangedType("Luminosity", 7, 1, 10);
	aNum = ttable.insert(luminosity2);
	System.out.println("After inserting a duplicate type, typeCode " + aNum + " corresponds to:" + ttable.get(aNum));
	
	// Same name, different structure. The catch expects this conflict to surface as an
	// SDBException.
	RangedType luminosity3 = new RangedType("Luminosity", 3, 1, 10);
	try{
		ttable.insert(luminosity3);
	}
	catch (SDBException s)
	{
		System.out.println("SDB Exception Properly thrown:\n" + s);
	}
	System.out.println("typeCode 2 corresponds to:" + ttable.get(2));
	System.out.println();

	System.out.println("Alex Doe's Problem Case:");
	AttributeDescriptor []attrs6 = new AttributeDescriptor[2];
	attrs6 [0] = new AttributeDescriptor(ttable, "int", "a");
	attrs6 [1] = new AttributeDescriptor(ttable, "float", "b");
	RecordDescriptor r6 = new RecordDescriptor("definedRecord", ttable, attrs6);
	// r6 is inserted before attrs4 refers to "definedRecord" by name.
	ttable.insert(r6);
	System.out.println(ttable);
	
	AttributeDescriptor []attrs4 = new AttributeDescriptor[3];
	attrs4 [0] = new AttributeDescriptor(ttable, "int", "x");
	attrs4 [1] = new AttributeDescriptor(ttable, "float", "y");
	attrs4 [2] = new AttributeDescriptor(ttable, "definedRecord", "z");
	RecordDescriptor r4 = new RecordDescriptor("foo", ttable, attrs4);
	ttable.insert(r4);
	System.out.println(ttable);
    }
}
