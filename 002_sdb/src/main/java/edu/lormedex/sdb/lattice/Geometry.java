package edu.lormedex.sdb.lattice;

import edu.lormedex.sdb.datasource.ISBounds;

/**
 * The encoding of point positions of a lattice in the geometry space: the
 * bounds the lattice occupies and the grid of partitions it is divided into.
 * Either may be null when the XLDL gave none.
 **/
public abstract class Geometry
{
    /**
     * Number of partitions along each axis, e.g. (0:29, 0:29) for "30 30".
     **/
    protected ISBounds partitioningBounds;
    /**
     * The bounds of the volume in the geometry space.
     **/
    protected GBounds gBounds;

    public Geometry(ISBounds partitionGrid, GBounds b)
    {
        partitioningBounds = partitionGrid;
        gBounds = b;
    }

    public ISBounds getPartitioningBounds()
    {
        return partitioningBounds;
    }

    public GBounds getGBounds()
    {
        return gBounds;
    }

    /**
     * @return The name of the geometry type, as the XLDL writes it.
     **/
    public abstract String getTypeName();

    public String toString()
    {
        return getTypeName() + " partitioning " + partitioningBounds + " bounds " + gBounds;
    }
}
