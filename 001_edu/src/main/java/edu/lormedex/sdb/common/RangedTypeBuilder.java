package edu.lormedex.sdb.common;

/**
 * A RangedTypeBuilder makes a RangedType from the strings of a type description.
 * An empty bound leaves that side of the range open (an infinite bound).
 * @see RangedType
 */
public class RangedTypeBuilder extends UserTypeBuilder {

    protected String lower;
    protected String upper;
    protected String exception;

    /**
     * @param name The name of the type to build.
     * @param storageType The name of its storage type ("float", "int", ...).
     * @param lower The lowest value of the range.
     * @param upper The highest value of the range.
     * @param exception The value that stands for "no value" in this type.
     */
    public RangedTypeBuilder(String name, String storageType, String lower,
                             String upper, String exception) {
        super(name, storageType);
        this.lower = lower;
        this.upper = upper;
        this.exception = exception;
    }

    @Override
    public UserType makeUserType() {
        return new RangedType(name, storageType,
                              toDouble(lower, Double.NEGATIVE_INFINITY),
                              toDouble(upper, Double.POSITIVE_INFINITY));
    }

    private static double toDouble(String s, double open) {
        if (s == null || s.trim().length() == 0)
            return open;
        return Double.parseDouble(s.trim());
    }

    @Override
    public String toString() {
        return super.toString() + " [" + lower + ", " + upper + "] exception: " + exception;
    }
}
