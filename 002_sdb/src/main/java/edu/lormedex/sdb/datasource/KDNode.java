package edu.lormedex.sdb.datasource;

/**
 * @brief An internal node of a KD tree: its bounds are split along one axis
 * into two children.
 */
public class KDNode extends ARRSInternalNode {

  public KDNode() {
    super();
  }

  public KDNode(ISBounds bounds) {
    super(bounds);
  }

  public KDNode(ISBounds bounds, CellIndexable cellSource) {
    super(bounds, cellSource);
  }

  public KDNode(KDNode src) {
    super(src);
  }

  /**
   * @return 2
   */
  public int maxChildren() {
    return 2;
  }

  public ARRSNode copy() {
    return new KDNode(this);
  }
}
