package edu.lormedex.sdb.lattice;

/**
 * A group of cells that covers a region of the geometry space.
 **/
public abstract class CellGroup {

  /***************************************************************
   * Public interfaces:
   ***************************************************************/

  /**
   * @param bounds The bounds of this cell group.
   **/
  public CellGroup(GBounds bounds) {
    this.bounds = bounds;
  }

  public GBounds getBounds() {
    return bounds;
  }

  /**
   * @return A cell of this group that holds p, or null if none does.
   **/
  public abstract Cell findEnclosingCell(Point p);

  /**
   * @return The number of cells in the CellGroup.
   **/
  public abstract int getNumCells();

  public String toString() {
    return toString("");
  }

  public String toString(String indent) {
    return indent + "{ " + getClass().getSimpleName() + ": " + getNumCells() +
      " cells, bounds=" + bounds + " }";
  }

  /***************************************************************
   * Protected members:
   ***************************************************************/
  protected GBounds bounds;
}
