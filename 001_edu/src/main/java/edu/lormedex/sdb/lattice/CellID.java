package edu.lormedex.sdb.lattice;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.IntDatum;
import edu.lormedex.sdb.datasource.IndexSpaceID;

/**
 * Identifies a cell of a partitioned lattice: the position is the ID of
 * the partition (cell group) that owns the cell, and the index is the
 * cell's number within that partition.
 **/
public class CellID extends edu.lormedex.sdb.datasource.CellID {

  protected int index;

  public CellID(IndexSpaceID partitionID, int index) {
    super(partitionID);
    this.index = index;
  }

  public IndexSpaceID getPartitionID() {
    return position;
  }

  public int getIndex() {
    return index;
  }

  /**
   * @return An IntDatum of the partition axes followed by the index,
   * the layout of the owner fields of a borrowed cell record.
   **/
  public Datum asDatum() {
    int d = position.dim();
    int values[] = new int[d + 1];
    for (int i = 0; i < d; i++) {
      values[i] = position.getCoord(i);
    }
    values[d] = index;
    return new IntDatum(values);
  }

  public String toString(String indent) {
    return indent + "<CellID " + position + " #" + index + ">";
  }
}
