package edu.lormedex.sdb.lattice;

import edu.lormedex.sdb.datasource.DataSource;

/**
 * A topology whose elements are the points of a rectilinear index space,
 * given by a DataSource; each point is linked to its neighbours along the axes.
 **/
public class RectilinearTopology extends Topology
{
    /**
     * The DataSource of the topology; may be null when the lattice named a
     * DataSource that was not found.
     **/
    private DataSource topologyDS;

    /**
     * The dimensionality is that of the DataSource, or 0 without one.
     **/
    public RectilinearTopology(DataSource ds, Geometry g)
    {
        super(g, ds == null ? 0 : ds.dim());
        topologyDS = ds;
    }

    public DataSource getDataSource()
    {
        return topologyDS;
    }

    public String toString(String indent)
    {
        String s = indent + "RectilinearTopology: DataSource ";
        s += (topologyDS == null) ? "null" : topologyDS.getName() + " " + topologyDS.getBounds();
        s += ", geometry " + geometry;
        return s;
    }
}
