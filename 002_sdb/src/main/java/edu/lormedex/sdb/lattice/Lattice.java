package edu.lormedex.sdb.lattice;

/**
 * A named lattice: a topology that links its elements, a geometry that
 * places them in space and an approximator that gives values between them.
 * Built by a LatticeBuilder; any of the three parts may be null when its type
 * code was not recognised.
 **/
public class Lattice
{
    /**
     * Name of the lattice, unique within a LatticeCollection.
     **/
    private String name;
    private Topology topology;
    private Geometry geometry;
    private Approximator approximator;

    /**
     * Constructor for a lattice.
     *
     * @param n
     *            The name of the lattice.
     * @param t
     *            The topology of the lattice.
     * @param g
     *            The geometry of the lattice.
     * @param a
     *            The approximator of the lattice.
     **/
    public Lattice(String n, Topology t, Geometry g, Approximator a)
    {
        name = n;
        topology = t;
        geometry = g;
        approximator = a;
    }

    /**
     * @return The name of this lattice.
     **/
    public String getName()
    {
        return name;
    }

    public Topology getTopology()
    {
        return topology;
    }

    public Geometry getGeometry()
    {
        return geometry;
    }

    public Approximator getApproximator()
    {
        return approximator;
    }

    public String toString()
    {
        return toString("");
    }

    public String toString(String indent)
    {
        String s = indent + "Lattice: " + name;
        s += "\n" + indent + "  Topology: " + topology;
        s += "\n" + indent + "  Geometry: " + geometry;
        s += "\n" + indent + "  Approximator: " + approximator;
        return s;
    }
}
