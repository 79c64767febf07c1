package edu.lormedex.sdb.lattice;

import edu.lormedex.sdb.datasource.ISBounds;

/**
 * Cells are the boxes of a regular grid over the bounds.
 **/
public class RegularCellGeometry extends Geometry
{
    public RegularCellGeometry(ISBounds partitionGrid, GBounds b)
    {
        super(partitionGrid, b);
    }

    public String getTypeName()
    {
        return "REGULARCELL_GEOMETRY";
    }
}
