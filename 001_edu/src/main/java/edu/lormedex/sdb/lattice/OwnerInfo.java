package edu.lormedex.sdb.lattice;

import java.util.ArrayList;

/**
 * Ownership of one cell while it is registered with the cell groups of a
 * partitioning. The first group that takes the cell sets hasOwner; later
 * groups that also hold the cell add themselves as borrowers. Once the owner
 * has written the cell and its CellID is known, finish() gives that CellID to
 * every borrower and has it write the cell as borrowed.
 **/
public class OwnerInfo {

  boolean hasOwner;
  protected CellID ownerID;
  protected ArrayList<FileSplitterCellGroup> borrowers;

  public OwnerInfo() {
    hasOwner = false;
    ownerID = null;
    borrowers = new ArrayList<FileSplitterCellGroup>();
  }

  public void addBorrower(FileSplitterCellGroup borrower) {
    borrowers.add(borrower);
  }

  public void setOwnerID(CellID id) {
    ownerID = id;
  }

  public CellID getOwnerID() {
    return ownerID;
  }

  /**
   * Writes the pending cell of every borrower with the owner's CellID.
   **/
  public void finish() {
    for (FileSplitterCellGroup b : borrowers) {
      b.setOwner(ownerID);
      b.writePendingCell();
    }
  }
}
