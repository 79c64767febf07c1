/*
 * An abstract CellID that passes an optional IndexSpaceID straight through to CellID.
 */
package edu.lormedex.sdb.datasource;

public abstract class RectilinearCellID extends CellID {
  public RectilinearCellID() { }
  public RectilinearCellID(IndexSpaceID p) {
     super(p);


  }

  
}
