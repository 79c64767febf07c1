package edu.lormedex.sdb.datasource;

/**
 * A cell of the cell view of a DataSource, identified by a CellID.
 */
public abstract class Cell {

  protected CellID cellID;
  protected int dimensionality;

  public Cell() {
  }

  public Cell(CellID cellid) {
    cellID = cellid;
  }

  public Cell(CellID cellid, int dim) {
    cellID = cellid;
    dimensionality = dim;
  }

  public CellID getCellID() {
    return cellID;
  }

  public int dim() {
    return dimensionality;
  }

  public String toString() {
    return toString("");
  }

  public abstract String toString(String indent);
}
