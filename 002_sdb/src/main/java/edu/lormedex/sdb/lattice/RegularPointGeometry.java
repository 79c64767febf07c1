package edu.lormedex.sdb.lattice;

import edu.lormedex.sdb.datasource.ISBounds;

/**
 * Points lie at the nodes of a regular grid over the bounds.
 **/
public class RegularPointGeometry extends Geometry
{
    public RegularPointGeometry(ISBounds partitionGrid, GBounds b)
    {
        super(partitionGrid, b);
    }

    public String getTypeName()
    {
        return "REGULARPOINT_GEOMETRY";
    }
}
