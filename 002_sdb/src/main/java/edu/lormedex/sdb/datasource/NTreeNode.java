package edu.lormedex.sdb.datasource;

/**
 * @brief An internal node of an N-tree (quadtree in 2-D, octree in 3-D): its
 * bounds are split along every axis, giving up to 2^d children.
 */
public class NTreeNode extends ARRSInternalNode {

  public NTreeNode() {
    super();
  }

  public NTreeNode(ISBounds bounds) {
    super(bounds);
  }

  public NTreeNode(ISBounds bounds, CellIndexable cellSource) {
    super(bounds, cellSource);
  }

  public NTreeNode(NTreeNode src) {
    super(src);
  }

  /**
   * @return 2^d, d being the dimensionality of the node's bounds.
   */
  public int maxChildren() {
    return 1 << baseBounds.dim();
  }

  public ARRSNode copy() {
    return new NTreeNode(this);
  }
}
