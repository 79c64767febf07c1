package edu.lormedex.sdb.lattice;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.FloatDatum;
import edu.lormedex.sdb.common.InternalFaultError;
import edu.lormedex.sdb.datasource.OneDDataSink;

import java.util.ArrayList;

/**
 * Specifies a collection of cell indices that can be written out to
 * a DataSink.
 **/
public class WriteableInCoreArrayCellGroup extends CellGroup {

  /***************************************************************
   * Public interfaces:
   ***************************************************************/

  /**
   * Constructs an empty cell group covering the given bounds.
   *
   * @param bounds The bounds of this cell group.
   **/
  public WriteableInCoreArrayCellGroup(GBounds bounds) {
    super(bounds);
  }
			
                
  /**
   * Add a cell to the collection.
   *
   * @param c The TriangleCell to test against the bounds of this group.
   * @param cellIndex The index of the TriangleCell that should be grouped.
   * @return If this TriangleCellGroup intersects with cell, cell is added and true is returned.
   **/
  
	public boolean register (TriangleCell c, int cellIndex)
	{
		// Only cells that intersect this group's bounds are recorded. Registering the same index
		// twice stores it twice.
		if (c.intersects(bounds))
		{
			// Indices are boxed as Integer. The casts in write() and dump() depend on this.
			cellList.add(new Integer(cellIndex));
			return true;
		}
		else
			return false;
	}
	
	public Cell findEnclosingCell(Point p)
	{
		new InternalFaultError(1,
			"Method not implemented.");
		return (Cell) null;
	}
	
	/**
	* @return The number of cells in the CellGroup.
	**/
	public final int getNumCells()
	{
		return cellList.size();
	}
		
	public void write(OneDDataSink ds)
	{
	int n = cellList.size();
	// One single-field datum is reused for every record. Count and indices go out as floats, which
	// are exact only up to 16777216 (2^24).
	Datum datum = new FloatDatum(1);
	
	// Write the cell count first, then each cell index
	datum.setFloat(0, n);
	
	ds.write(datum);
        for (int i = 0; i < n; i++)
        {
        	datum.setFloat(0, ((Integer)cellList.get(i)).intValue());
        	ds.write(datum);
		}
	}
	  
	/**
	 * Rebuilds each TriangleCell by index from the shared arrays and prints it to standard output.
	 * Every stored index must be valid for those arrays.
	 */
	void dump(int[] vIndices, float[] coordFloats, float[] dataFloats, int numDataAttributes,
				 int dimensionality)
	{
		int n = cellList.size();
		for (int i = 0; i < n; i++)
		{
			TriangleCell c =
				new TriangleCell(vIndices, coordFloats, dataFloats, numDataAttributes,
									dimensionality, 
									((Integer)cellList.get(i)).intValue());
			System.out.println(c);
		}
	}


  /***************************************************************
   * Protected members:
   ***************************************************************/
	protected ArrayList cellList = new ArrayList(32);

}
