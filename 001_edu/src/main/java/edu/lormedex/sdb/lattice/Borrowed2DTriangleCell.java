package edu.lormedex.sdb.lattice;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.RecordSpec;
import edu.lormedex.sdb.datasource.DataSource;
import edu.lormedex.sdb.datasource.IndexSpaceID;
import edu.lormedex.sdb.datasource.IntegerIndexSpaceID;

/**
   A two-dimensional TriangleCell that a cell group borrows from the cell
   group that owns it.  Its record holds the owner's CellID (the owner
   partition's axes and the cell's index there) besides the vertex
   indices.
   */

public class Borrowed2DTriangleCell extends TriangleCell {

    /**
       The CellID of the cell in its owner.
       */
    protected CellID owner;


    /**
       Constructs the TriangleCell of record cellID of vIndicesDS.

       @param  vIndicesDS the borrowed cells DataSource.
       @param  pointDS the coordinates DataSource.
       @param  vIndicesRS the vertex indices RecordSpec.
       @param  coordsRS the coordinates RecordSpec.
       @param  dataRS the vertex data RecordSpec.
       @param  ownerRS the RecordSpec of the owner's CellID: the
               partition axes followed by the index.
       @param  cellID the ID of the cell in vIndicesDS.
       */
    public Borrowed2DTriangleCell (DataSource vIndicesDS, DataSource pointDS,
				   RecordSpec vIndicesRS, RecordSpec coordsRS,
				   RecordSpec dataRS, RecordSpec ownerRS,
				   IndexSpaceID cellID)
    {
	super (vIndicesDS, pointDS, vIndicesRS, coordsRS, dataRS, 2, cellID);

	Datum ownerDatum = vIndicesDS.datum (cellID, ownerRS);
	int n = ownerDatum.size() - 1;
	int axes[] = new int[n];
	for (int i=0; i<n; i++) {
	    axes[i] = ownerDatum.getInt (i);
	}
	owner = new CellID (new IntegerIndexSpaceID (axes), ownerDatum.getInt (n));
    }


    /**
       @return the CellID of the cell in its owner.
       */
    public CellID getOwner ()
    {
	return owner;
    }


    public String toString (String indent)
    {
	return super.toString (indent) + " borrowed from " + owner;
    }
}
