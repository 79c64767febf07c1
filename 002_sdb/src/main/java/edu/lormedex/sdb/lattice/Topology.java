package edu.lormedex.sdb.lattice;

/**
 * Describes how the elements of a lattice are linked together to form
 * higher-dimensional structures.
 **/
public abstract class Topology
{
    /**
     * The geometry of the topology; may be null.
     **/
    protected Geometry geometry;

    /**
     * Dimensionality of the topology.
     **/
    protected int dimensionality;

    public Topology(Geometry g, int dim)
    {
        geometry = g;
        dimensionality = dim;
    }

    public Geometry getGeometry()
    {
        return geometry;
    }

    /**
     * @return The dimensionality of the topology.
     **/
    public int dim()
    {
        return dimensionality;
    }

    public String toString()
    {
        return toString("");
    }

    public abstract String toString(String indent);
}
