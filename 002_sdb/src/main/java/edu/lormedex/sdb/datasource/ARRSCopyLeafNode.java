package edu.lormedex.sdb.datasource;

/**
 * @brief A leaf node of an ARRSTree that holds a copy of the data of its
 * bounds.
 */
public class ARRSCopyLeafNode extends ARRSLeafNode {

  public ARRSCopyLeafNode() {
    super();
  }

  public ARRSCopyLeafNode(ISBounds bounds) {
    super(bounds);
  }

  public ARRSCopyLeafNode(ISBounds bounds, CellIndexable cellSource) {
    super(bounds, cellSource);
  }

  public ARRSCopyLeafNode(ARRSCopyLeafNode src) {
    super(src);
  }

  public ARRSNode copy() {
    return new ARRSCopyLeafNode(this);
  }
}
