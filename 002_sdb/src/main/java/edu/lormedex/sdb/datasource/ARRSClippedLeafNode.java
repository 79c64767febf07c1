package edu.lormedex.sdb.datasource;

/**
 * Leaf Node of an ProcARRSTree that has data associated with it, and a subbound that represents the part of associated data that is valid,
 * and a ISBounds bounds that represents the data associated with the leaf node.
 */
public class ARRSClippedLeafNode extends ARRSCopyLeafNode
{
  /** Default constructor. */
  public ARRSClippedLeafNode()
  {
  }

  /**
   * Creates a leaf node with the given bounds.
   * @param bounds   Bounds corresponding to where the leaf node is.
   */
  public ARRSClippedLeafNode(final ISBounds bounds)
  {
    super(bounds);
  }

  /**
   * Creates a leaf node with the given bounds and a CellIndexable.
   * @param bounds    Bounds corresponding to where the leaf node is.
   * @param cellIndex The CellIndexable that contains the part that the node represents.
   */
  public ARRSClippedLeafNode(final ISBounds bounds, final CellIndexable cellIndex)
  {
    super(bounds, cellIndex);
  }

  /**
   * Setter for the subbound.
   * @param subbounds ISBounds to set the subbound to; a clone is stored.
   */
  public void setSubBounds(final ISBounds subbounds)
  {
    // A clone is stored so that later changes to the caller's bounds do not alter this node's
    // subbound. A null argument throws NullPointerException. The subbound stays null until this is
    // called.
    this.subbounds = (ISBounds) subbounds.clone();
  }

  /**
   * Getter for the subbound.
   * @return The stored subbound.
   */
  public ISBounds getSubBounds()
  {
    // Returns the stored instance itself, so changes the caller makes to it reach this node.
    final ISBounds clone = this.subbounds;
    return clone;
  }

  /** ISBounds representing that part of LeafNode that is valid. */
  private ISBounds subbounds = null;
}
