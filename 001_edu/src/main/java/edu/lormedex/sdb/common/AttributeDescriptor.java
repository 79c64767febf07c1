package edu.lormedex.sdb.common;

/**
 * An AttributeDescriptor describes one attribute (field) of a record:
 * its name and its type. The type is either a storage type (see StorageType)
 * or a user type from a TypeTable (a UserType, RangedType or RecordDescriptor);
 * for a user type the storage type and byte size come from the referenced type.
 * @see RecordDescriptor
 */
public class AttributeDescriptor implements Cloneable {

    protected String name;
    protected String typeName;
    protected int storageType;
    protected int byteSize;

    /**
     * The referenced user type, or null for a storage type attribute.
     */
    protected UserType userType;

    /**
     * Create an attribute of a storage type.
     * @param type The storage type code (see StorageType).
     * @param name The name of the attribute.
     */
    public AttributeDescriptor(int type, String name) {
        this.name = name;
        typeName = StorageType.name(type);
        storageType = type;
        byteSize = StorageType.byteSize(type);
        userType = null;
    }

    /**
     * Create an attribute of a storage type given by name.
     * @param typeName The storage type name ("float", "int", ...).
     * @param name The name of the attribute.
     */
    public AttributeDescriptor(String typeName, String name) {
        this(StorageType.typeStringtoInt(typeName), name);
    }

    /**
     * Create an attribute whose type is looked up in a TypeTable.
     * @param types The TypeTable holding the type.
     * @param typeName The name of a storage type or user type in <code>types</code>.
     * @param name The name of the attribute.
     */
    public AttributeDescriptor(TypeTable types, String typeName, String name) {
        this(StorageType.typeStringtoInt(typeName), name);
        Type t = types.get(typeName);
        if (t == null) {
            new IllegalArgumentError(1, "Type \"" + typeName + "\" is not in the type table.");
        }
        else if (t instanceof UserType) {
            userType = (UserType) t;
            this.typeName = typeName;
            if (t instanceof RecordDescriptor) {
                storageType = StorageType.Record;
                byteSize = ((RecordDescriptor) t).byteSize();
            }
            else {
                storageType = userType.getStorageType();
                byteSize = StorageType.byteSize(storageType);
            }
        }
    }

    /**
     * @return a copy of this descriptor (a user type is shared).
     */
    public AttributeDescriptor copy() {
        try {
            return (AttributeDescriptor) super.clone();
        } catch (CloneNotSupportedException e) {
            new InternalFaultError(0, "AttributeDescriptor.copy: " + e);
            return null;
        }
    }

    public final String name() {
        return name;
    }

    public final String getTypeName() {
        return typeName;
    }

    public final int getStorageType() {
        return storageType;
    }

    public final int byteSize() {
        return byteSize;
    }

    /**
     * @return true when the type is a user type from a TypeTable.
     */
    public final boolean isUserType() {
        return userType != null;
    }

    /**
     * Equal when name, type name, storage type and size are the same.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AttributeDescriptor))
            return false;
        AttributeDescriptor a = (AttributeDescriptor) o;
        return name.equals(a.name) && typeName.equals(a.typeName)
            && storageType == a.storageType && byteSize == a.byteSize;
    }

    /**
     * @return the type name and the attribute name, e.g. "float Oxygen".
     */
    @Override
    public String toString() {
        return typeName + " " + name;
    }
}
