/*
 * Walks every position in the bounds of a CellIndexable with an ISIterator and, at each one, asks
 * the source for its cell when the source is a RegCellDataSource or a URCellBlock. Call init
 * before next; each call updates the shared pos and cell fields that getCell and getIndexSpaceID
 * return.
 */
package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Globals;

/**
 * Iterator over the cells of a CellIndexable.
 */
public class URCellIterator extends CellIterator { 
  
  private CellIndexable   cellblock;
  private ISIterator      cIterator;
  private IntegerIndexSpaceID  pos;
  //-------------------------------------------------------------------------
  
  /**
   * Create an iterator, given a cellindexable.
   */
  public URCellIterator(CellIndexable cblock) {
    cellblock = cblock;
    cIterator = new ISIterator(cellblock.copyBounds());
  }
  
  /*
   *  This function moves the iterator to the first element.
   */
  public void init() {
    cIterator.init(); 
    if (cIterator.valid()) {
      valid = true;
      pos = (IntegerIndexSpaceID)cIterator.copyID();
      // If the source is neither type, cell keeps whatever value it held before, and pos still
      // advances.
      if  (cellblock instanceof RegCellDataSource)  {
        cell = (ARRSCell)((RegCellDataSource)(cellblock)).getCell(pos);
      }
      if  (cellblock instanceof URCellBlock)  {
        cell = (ARRSCell)((URCellBlock)cellblock).getCell(pos);
      }
      
    }
  }
  
  /**
   * This function moves the iterator to the next element.
   *
   * @return <CODE>true</CODE> if the iterator refers to a valid element.
   */
  public boolean next() {
    // Once the walk has ended, every later call returns false without moving cIterator again.
    if (! valid)
      return false;
    else {
      cIterator.next();
      if (cIterator.valid()) {
        valid = true;
        // pos is refreshed before getCell so that the cell and getIndexSpaceID refer to the same
        // position.
        pos = (IntegerIndexSpaceID)cIterator.copyID();
        if  (cellblock instanceof RegCellDataSource)  {
          cell = (ARRSCell)((RegCellDataSource)(cellblock)).getCell(pos);
        }
        if  (cellblock instanceof URCellBlock)  {
          cell = (ARRSCell)((URCellBlock)cellblock).getCell(pos);
        }
        return true;
      }
      else {
        valid = false;
        return false;
      }
    }
  }
  public Cell getCell() {
    return cell;
  }
  
  public IndexSpaceID getIndexSpaceID()  {
    return pos;
  }
  
  public CellIndexable getDataBlock()  {
    return cellblock;
  }
  
  public String toString() {
    return this.toString("");
  }
  
  
  public String toString(String indent) {
    String indent2 = indent + Globals.toStringIndent;
    StringBuffer result = new StringBuffer(indent + "{ URCellIterator:\n");
    result.append(indent2 + "valid = " + valid + "\n");
    result.append(indent2 + "Cell info: \n");
    
    
    // cell must already be set by init or next with a supported source, because its toString is
    // called directly.
    result.append(cell.toString(indent2) + "\n");
    result.append(indent + "}");
    
    return new String(result);
    
    
    
  }
}
