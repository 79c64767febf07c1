package edu.lormedex.sdb.lattice;

/**
 * An unstructured (triangle) topology that is split into partitions, as
 * FileSplitterCellGroup.writeCells writes them: per partition an owned and a
 * borrowed vertex-index file and the point files of the vertices. Only the
 * names of the whole mesh's descriptor files are kept; no file is opened.
 **/
public class SplitUnstructuredTopology extends Topology
{
    /**
     * FDL file of the point information (coordinates and data) of the vertices.
     **/
    private String pointInfoFDLFileName;
    /**
     * FDL file of the vertex indices of the cells.
     **/
    private String vIndicesFDLFileName;

    public SplitUnstructuredTopology(String pointInfoFDL, String vIndicesFDL,
                                     UnstructuredGeometry g, int dim)
    {
        super(g, dim);
        pointInfoFDLFileName = pointInfoFDL;
        vIndicesFDLFileName = vIndicesFDL;
    }

    public String getPointInfoFDLFileName()
    {
        return pointInfoFDLFileName;
    }

    public String getVIndicesFDLFileName()
    {
        return vIndicesFDLFileName;
    }

    public String toString(String indent)
    {
        return indent + "SplitUnstructuredTopology: dimensionality " + dimensionality +
            ", pointInfo " + pointInfoFDLFileName + ", vIndices " + vIndicesFDLFileName +
            ", geometry " + geometry;
    }
}
