package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.SDBIterator;

/**
 * Iterator over the cells of a cell view.
 */
public abstract class CellIterator implements SDBIterator {

  protected boolean valid;
  protected Cell cell;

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
   * @return the current cell.
   */
  public abstract Cell getCell();

  public String toString() {
    return toString("");
  }

  public abstract String toString(String indent);
}
