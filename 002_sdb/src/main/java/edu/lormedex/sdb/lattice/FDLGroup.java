package edu.lormedex.sdb.lattice;

/**
 * The FDL files of one partition of a split unstructured topology.
 **/
public class FDLGroup
{
    public String vertexIndicesFileName;
    public String coordinateFileName;
    public String dataFileName;

    public FDLGroup()
    {
    }

    public String toString()
    {
        return "FDLGroup: " + vertexIndicesFileName + " " + coordinateFileName + " " + dataFileName;
    }
}
