package edu.lormedex.sdb.lattice;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.RecordSpec;
import edu.lormedex.sdb.datasource.DataSource;
import edu.lormedex.sdb.datasource.IndexSpaceID;
import edu.lormedex.sdb.datasource.IntegerIndexSpaceID;

/**
   A Cell of an unstructured mesh: its vertices are numbered points of a
   point list, and the cell knows the numbers of its vertices when it is
   read from the mesh's DataSources.
   */

public abstract class UnstructuredCell extends Cell {

    /**
       The vertex numbers, as one-dimensional IndexSpaceIDs into the point
       DataSource; null when the cell was not read from DataSources.
       */
    protected IndexSpaceID vertexIndices[];


    /**
       Constructs a cell from the coordinates and data of its vertices.
       */
    public UnstructuredCell (Point[] coords, Datum[] data)
    {
	super (coords, data);
    }


    /**
       Constructs a cell with default vertices.
       */
    public UnstructuredCell (int numDataAttributes, int dimensionality,
			     int numVertices)
    {
	super (numDataAttributes, dimensionality, numVertices);
    }


    /**
       Constructs a cell by reading record cellID of the vertex indices
       DataSource: its fields selected by vIndicesRS are the vertex numbers
       v, and the coordinates and data of vertex v are the fields selected
       by coordsRS and dataRS of record v of the coordinates DataSource.

       @param  vIndicesDS the vertex indices DataSource.
       @param  coordsDS the coordinates DataSource.
       @param  vIndicesRS the vertex indices RecordSpec.
       @param  coordsRS the coordinates RecordSpec.
       @param  dataRS the vertex data RecordSpec.
       @param  dimensionality the number of spatial coordinates per vertex.
       @param  numVertices the number of vertices of the cell.
       @param  cellID the ID of the cell in the vertex indices IndexSpace.
       */
    public UnstructuredCell (DataSource vIndicesDS, DataSource coordsDS,
			     RecordSpec vIndicesRS, RecordSpec coordsRS,
			     RecordSpec dataRS, int dimensionality,
			     int numVertices, IndexSpaceID cellID)
    {
	super (dataRS.size(), dimensionality, numVertices);

	Datum vertexNumbers = vIndicesDS.datum (cellID, vIndicesRS);
	vertexIndices = new IndexSpaceID[numVertices];
	for (int k=0; k<numVertices; k++) {
	    vertexIndices[k] = new IntegerIndexSpaceID (vertexNumbers.getInt (k));
	    coords[k] = new Point (coordsDS.datum (vertexIndices[k], coordsRS));
	    data[k] = coordsDS.datum (vertexIndices[k], dataRS);
	}
    }


    /**
       @return the numbers of the cell's vertices in the point
       DataSource (one-dimensional IDs), or null if the cell was not
       read from DataSources.
       */
    public IndexSpaceID[] getVertexIndices ()
    {
	return vertexIndices;
    }
}
