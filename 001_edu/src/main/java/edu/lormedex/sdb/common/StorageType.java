/*
 * Maps storage type names to integer codes and back, and gives the byte width of each code. The
 * codes are positions in typeNames, so the constants and that array must stay aligned. Instances
 * pair a Type name with its code.
 */
package edu.lormedex.sdb.common;

public class StorageType extends Type {
    public static final int Undefined = 0;
    public static final int Boolean = 1;
    public static final int Byte = 2;
    public static final int Unsigned_Byte = 3;
    public static final int UnsignedByte = 3;
    public static final int Char = 4;
    public static final int Short = 5;
    public static final int Unsigned_Short = 6;
    public static final int UnsignedShort = 6;
    public static final int Int = 7;
    public static final int Float = 8;
    public static final int Double = 9;
    public static final int Long = 10;
    public static final int Record = 11;

    /**
     * Indexed by type code; lookups by name are case-sensitive, so "Short" matches nothing.
     */
    private static String[] typeNames = {
            "Undefined", "boolean", "byte", "unsigned byte", "char", "short",
            "unsigned short", "int", "float", "double", "long", "record"
    };

    private int typeCode;

    StorageType(String name) {
        super(name);
        // An unknown name keeps its text as the name but gets code 0, Undefined.
        typeCode = typeStringtoInt(name);
    }

    StorageType(int typeCode) {
        // An out-of-range code gets the name "Undefined Type", while typeCode keeps the number
        // that was passed in.
        super(intToTypeString(typeCode));
        this.typeCode = typeCode;
    }

    int getTypeCode() {
        return typeCode;
    }

    public static int typeStringtoInt(String type) {
        // Starts at 1, so "Undefined" and any unmatched name both give 0.
        for (int i = 1; i < typeNames.length; i++) {
            if (typeNames[i].equals(type)) {
                return i;
            }
        }
        return 0;
    }

    public static final String intToTypeString(int type) {
        return name(type);
    }

    public static String name(int type) {
        try {
            return typeNames[type];
        } catch (Exception e) {
            return "Undefined Type";
        }
    }

    public static final boolean isStorageType(int type) {
        // Accepts 1 through 11, including Record; Undefined (0) is excluded.
        return (type >= Boolean) && (type < typeNames.length);
    }

    public static final boolean isSimpleStorageType(int type) {
        // Same as isStorageType but stops at Long, leaving out Record.
        return (type >= Boolean) && (type <= Long);
    }

    public String toString() {
        StringBuffer result;

        // Unlike Type.toString, this closes the brackets, giving "<< short >>".
        result = new StringBuffer("<< ");
        result.append(name);
        result.append(" >>");
        return new String(result);
    }

    public static final int getNumStorageTypes() {
        // Counts codes 1 through 11, that is, every code except Undefined.
        return 11;
    }

    public static int byteSize(int type) {

        switch (type) {
            case Boolean:
            case Byte:
            case Unsigned_Byte:
            case Char:
                return 1;
            case Short:
            case Unsigned_Short:
                return 2;
            case Float:
            case Int:
                return 4;
            case Long:
            case Double:
                return 8;
            default:
                // Undefined, Record and unknown codes have no fixed width and give 0.
                return 0;
        }
    }

    /**
     * A test harness for StorageType. Simply asks for the type code of each
     * type name, and lists the results.
     */
    public static void main(String argv[]) {
        // Prints codes for the simple type names only; Undefined and record are not queried.
        System.out.println("**********StorageType Tests*********");
        System.out.println();

        System.out.println("The type code for boolean is " + typeStringtoInt("boolean"));
        System.out.println("The type code for byte is " + typeStringtoInt("byte"));
        System.out.println("The type code for unsigned byte is " + typeStringtoInt("unsigned byte"));
        System.out.println("The type code for char is " + typeStringtoInt("char"));
        System.out.println("The type code for short is " + typeStringtoInt("short"));
        System.out.println("The type code for unsigned short is " + typeStringtoInt("unsigned short"));
        System.out.println("The type code for int is " + typeStringtoInt("int"));
        System.out.println("The type code for float is " + typeStringtoInt("float"));
        System.out.println("The type code for double is " + typeStringtoInt("double"));
        System.out.println("The type code for long is " + typeStringtoInt("long"));
    }
}
