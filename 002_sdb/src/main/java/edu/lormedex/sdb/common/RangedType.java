package edu.lormedex.sdb.common;

/**
 * A RangedType is a UserType whose values lie between a low and a high value.
 */
public class RangedType extends UserType {

    protected double lowValue;
    protected double highValue;

    /**
     * Create a ranged type.
     * @param name The name of the type.
     * @param storageType The storage type code of its values.
     * @param low The lowest value of the range.
     * @param high The highest value of the range.
     */
    public RangedType(String name, int storageType, double low, double high) {
        super(name, storageType);
        lowValue = low;
        highValue = high;
    }

    public double getLowValue() {
        return lowValue;
    }

    public double getHighValue() {
        return highValue;
    }

    /**
     * Structural equality: UserType's test plus the same range.
     */
    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj))
            return false;
        RangedType r = (RangedType) obj;
        return Double.compare(lowValue, r.lowValue) == 0
            && Double.compare(highValue, r.highValue) == 0;
    }

    @Override
    public String toString() {
        return super.toString() + " [" + lowValue + ", " + highValue + "] >>";
    }
}
