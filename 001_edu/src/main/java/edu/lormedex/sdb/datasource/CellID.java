package edu.lormedex.sdb.datasource;

/**
 * Identifies a cell by its position in an index space.
 */
public abstract class CellID {

  protected IndexSpaceID position;

  public CellID() {
  }

  public CellID(IndexSpaceID p) {
    position = p;
  }

  public IndexSpaceID getPosition() {
    return position;
  }

  public String toString() {
    return toString("");
  }

  public String toString(String indent) {
    return indent + "<CellID " + position + ">";
  }
}
