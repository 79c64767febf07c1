package edu.lormedex.sdb.common;

/**
 * The common superclass of the index-space bounds (ISBounds) and the geometric
 * bounds (GBounds): a rectangular region of some dimensionality.
 */
public abstract class Bounds {

    /**
     * @return the number of axes of this region.
     */
    public abstract int dim();
}
