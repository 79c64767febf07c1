package edu.lormedex.sdb.common;

/**
 * A UserTypeBuilder collects the description of a user type (as read from a
 * type description file) and makes the UserType from it. Subclasses build
 * the other kinds of user types.
 * @see RangedTypeBuilder
 * @see RecordDescriptorBuilder
 */
public class UserTypeBuilder {

    protected String name;
    protected int storageType;

    /**
     * @param name The name of the type to build.
     * @param storageType The name of its storage type ("float", "int", ...).
     */
    public UserTypeBuilder(String name, String storageType) {
        this(name, StorageType.typeStringtoInt(storageType));
    }

    /**
     * @param name The name of the type to build.
     * @param storageType The storage type code.
     */
    public UserTypeBuilder(String name, int storageType) {
        this.name = name;
        this.storageType = storageType;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the UserType described by this builder.
     */
    public UserType makeUserType() {
        return new UserType(name, storageType);
    }

    @Override
    public String toString() {
        return name + " (" + StorageType.name(storageType) + ")";
    }
}
