package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.SDBIterator;

/**
 * Iterator over the cell blocks of a cell view.
 */
public abstract class CellBlockIterator implements SDBIterator {

  protected boolean valid;

  public boolean valid() {
    return valid;
  }

  /**
   * Ends the iteration.
   */
  public void end() {
    valid = false;
  }

  /**
   * @return the current cell block.
   */
  public abstract DataBlock getDataBlock();

  public String toString() {
    return toString("");
  }

  public abstract String toString(String indent);
}
