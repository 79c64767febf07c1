package edu.lormedex.sdb.lattice;

import edu.lormedex.sdb.datasource.ISBounds;

/**
 * Each point carries its own coordinates; the bounds only enclose them.
 **/
public class UnstructuredGeometry extends Geometry
{
    public UnstructuredGeometry(ISBounds partitionGrid, GBounds b)
    {
        super(partitionGrid, b);
    }

    public String getTypeName()
    {
        return "UNSTRUCTURED_GEOMETRY";
    }
}
