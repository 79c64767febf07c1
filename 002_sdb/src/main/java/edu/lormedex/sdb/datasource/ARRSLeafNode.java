package edu.lormedex.sdb.datasource;

/**
 * @brief A leaf node of an ARRSTree; its CellIndexable holds the cells of
 * its bounds.
 */
public abstract class ARRSLeafNode extends ARRSNode {

  public ARRSLeafNode() {
    super();
  }

  public ARRSLeafNode(ISBounds bounds) {
    super(bounds);
  }

  public ARRSLeafNode(ISBounds bounds, CellIndexable cellSource) {
    super(bounds, cellSource);
  }

  public ARRSLeafNode(ARRSLeafNode src) {
    super(src);
  }
}
