/*
 * An abstract cell that adds a base ISBounds to Cell; the bounds-taking constructor gives Cell the
 * dimension of those bounds and keeps them, and setBaseBounds can replace them later.
 */
package edu.lormedex.sdb.datasource;

public abstract class RectilinearCell extends Cell {


    protected ISBounds baseBounds;

  public RectilinearCell(){

  }
  public RectilinearCell(CellID cellid){
    super(cellid);
  }
  public RectilinearCell(CellID cellid, int dim){
    super(cellid, dim);
  }

  public RectilinearCell(CellID cellid, ISBounds bounds){
     super (cellid, bounds.dim());
     baseBounds = bounds;
  }
  
  public void setBaseBounds(ISBounds bounds) {
    baseBounds = bounds;
  }

  public ISBounds getBaseBounds() {
    return baseBounds;
  }
}
