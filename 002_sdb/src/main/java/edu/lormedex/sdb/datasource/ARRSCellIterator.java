package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Globals;

import java.util.ArrayList;

/**
 * @brief Iterates over the cells of an ARRS cell block by walking
 * its leaf cell blocks one after another.
 */


public class ARRSCellIterator extends CellIterator {
  // iterator of the cell blocks
  private ARRSCellBlockIterator arscellBlockIterator;
  private URCellIterator urcellIterator;
  private CellIndexable cellblock;

  
  //////////////
  // Methods
  /////////////
  public ARRSCellIterator(CellIndexable cblock) {
    super();
    
    cellblock = cblock;
  }


  /**
   * init() must run before next(). valid becomes true only when a leaf block yields a
   * cell.
   */
  public void init() {
    int[] path = null;
    
    // initialize the iterator of the Cell Blocks array
    arscellBlockIterator = new ARRSCellBlockIterator(cellblock);
    arscellBlockIterator.init();
    valid = false;
    ArrayList leafblock = arscellBlockIterator.getLeafBlockList();
    // This prints the leaf block count to standard output on every init.
    System.out.println("lenght of leaf blocks: "+leafblock.size());

    // there is at least one leaf block
    while (arscellBlockIterator.valid() && !valid) {
      // construct cell iterator for the first leaf block, and
      // get the first cell of this URCell Block
      CellIndexable cblock =
	(CellIndexable)arscellBlockIterator.getLeafCellBlock();
      urcellIterator = new URCellIterator(cblock);
      urcellIterator.init();
      if (urcellIterator.valid()) {
	// get the cell
	cell = (ARRSCell)urcellIterator.getCell();

	// Find the cell path:  if it is an URCellBlock (NOT rectify), the
	// path is from the URCellBlock, else it is from the RegCellDataSource
	if (cblock instanceof RegCellDataSource) {
	  // The path source depends on the block type. It is the RegCellDataSource for rectified
	  // leaves and the URCellBlock otherwise.
	  path = (int[])(
	    (int[])((RegCellDataSource) cblock).getPath()).clone();
	}
	if (cblock instanceof URCellBlock) {
	  path = (int[])((int[])((URCellBlock)cblock).getPath()).clone();
	}
	((ARRSCellID)cell.getCellID()).setPath(path);

	valid = true;
      }
      else arscellBlockIterator.next();
    }
  } // end of method init()
  

  public boolean next() {
    int[] path = null;
    
    // Once the iterator is exhausted, it stays exhausted and never advances again.
    if (!valid) {
      return false;
    }
    
    // check whether there are more cells in the current leaf cell block
    if (urcellIterator.valid()) urcellIterator.next();
    // still inside the current leaf cell block
    if (arscellBlockIterator.valid() && urcellIterator.valid()) {
      valid = true;
      cell = (ARRSCell)urcellIterator.getCell();
      // The path is taken from the block the cell iterator is walking, which is the current leaf
      // block.
      CellIndexable cblock = urcellIterator.getDataBlock();

      // Find the cell path:  if it is an URCellBlock (NOT rectify), the
      // path is from the URCellBlock, else it is from the RegCellDataSource
      if (cblock instanceof RegCellDataSource) {
	path = (int[])(
	  (int[])((RegCellDataSource) cblock).getPath()).clone();
      }
      if (cblock instanceof URCellBlock) {
	path = (int[])(
	  (int[])((URCellBlock)cblock).getPath()).clone();
      }
	  
      // set the path of this cell
      ((ARRSCellID)cell.getCellID()).setPath(path);
	  
      return true;
    }
    
    // The current leaf block is used up, so the next leaf block is opened and its first cell
    // becomes current.
    if (arscellBlockIterator.valid() && !urcellIterator.valid()){ 
      // reached the end of the current leaf cell block, move to the next one
      arscellBlockIterator.next();
      if (arscellBlockIterator.valid()) {
	// construct the cell iterator of the next Cell Block and
	// get the first cell of this Cell Block
	CellIndexable cblock =
	  (CellIndexable)arscellBlockIterator.getLeafCellBlock();
	urcellIterator = new URCellIterator(cblock);
	urcellIterator.init();
	if (urcellIterator.valid()) {
	  cell = (ARRSCell)urcellIterator.getCell();

	  // Find the cell path:  if it is an URCellBlock (NOT rectify), the
	  // path is from the URCellBlock, else it is from the RegCellDataSource
	  if (cblock instanceof RegCellDataSource) {
	    path = (int[])(
	      (int[])((RegCellDataSource) cblock).getPath()).clone();
	  }
	  if (cblock instanceof URCellBlock) {
	    path = (int[])(
	      (int[])((URCellBlock)cblock).getPath()).clone();
	  }

	  // set the path of this cell
          ((ARRSCellID)cell.getCellID()).setPath(path);

	  valid = true;
	  return true;
	} // the next leaf cell block has no cells
	else return next();
      } else {
	// no more leaf cell blocks
	valid = false;
	return false;
      }
    }
    else {
      // This branch is reached when no leaf block remains to walk.
      valid = false;
      return false;
    }
  } // end of method next()
  
 
  /**
   * Returns the cell set by the last successful init() or next().
   */
  public Cell getCell() {
    return cell;
  }


  public String toString(String indent) {
    String indent2 = indent+Globals.toStringIndent;
    StringBuffer result = new StringBuffer(indent+
					   "{ ARRSCellIterator:\n");
    
    result.append(indent2+"valid = "+valid+"\n");
    result.append(indent2+"Cell info: \n");
    result.append(cell.toString(indent2)+"\n");

    result.append(indent+"}");
    return new String(result);
  }  
  
 
} // end of class ARRSCellIterator
