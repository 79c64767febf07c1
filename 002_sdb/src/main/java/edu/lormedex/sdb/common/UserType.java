package edu.lormedex.sdb.common;

/**
 * A UserType is a named type defined by the user on top of a
 * storage type (see StorageType), kept in a TypeTable.
 * @see TypeTable
 * @see StorageType
 */
public class UserType extends Type {

    /**
     * The storage type code used to hold a value of this type.
     */
    protected int storageType;

    /**
     * Create a user type.
     * @param name The name of the type.
     * @param storageType The storage type code of its values.
     */
    public UserType(String name, int storageType) {
        super(name);
        this.storageType = storageType;
    }

    /**
     * @return the storage type code of the values of this type.
     */
    public int getStorageType() {
        return storageType;
    }

    /**
     * Structural equality: the same kind of type, the same name and the same storage type.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass())
            return false;
        return super.equals(obj) && storageType == ((UserType) obj).storageType;
    }

    /**
     * Continues Type's "<< name: " with the storage type name, e.g. "<< Kelvin: float >>".
     * Subclasses go on from the open text and close it themselves (as RecordDescriptor does).
     */
    @Override
    public String toString() {
        String s = super.toString() + StorageType.name(storageType);
        return (getClass() == UserType.class) ? s + " >>" : s;
    }
}
