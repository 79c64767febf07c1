package edu.lormedex.sdb.datasource;

import java.util.ArrayList;

/*
 * ARRSNode is the abstract node class in the KD Tree.
 * An KDTree consists of a list of connected KDNodes.
 * The ARRSNode contains the information about the cells it
 * covers relative to the Base-bounds of the space.
 *
 */


// Abstract class -- can't be instantiated.
public abstract class ARRSNode {

  // the ID of this node in the ARRSTree
  protected int nodeId;
  // the Id of the sibling
  protected int siblingId;
  // base bounds of the node
  protected ISBounds baseBounds;
  // CellIndexable
  protected CellIndexable cellSource;
  // the path of this node in the KDTree
  protected int[] path;


  ///////////////
  // Methods
  ///////////////
  public ARRSNode() {
    this((ISBounds)null);
  }


  public ARRSNode(ISBounds bounds) {
    this(bounds, null);
  }

  
  public ARRSNode(ISBounds bounds, CellIndexable cellSource) {
    // -1 marks an unassigned tree ID and no sibling.
    nodeId = -1;
    siblingId = -1;
    baseBounds = (bounds == null) ? null : (ISBounds)bounds.clone();
    path = null;
    this.cellSource = cellSource;
  }

  
  /**
   * Only bounds and cell source are copied. The copy gets ID -1, no sibling and no path.
   */
  public ARRSNode(ARRSNode src) {
    this(src.baseBounds, src.cellSource);
  }


  /**
   * Return a copy of this ARRSNode object.
   * @return the copy
   */
  public abstract ARRSNode copy();


  /**
   * Set the ID of this node on ARRSTree
   */
  public void setID(int nodeId) {
    this.nodeId = nodeId;
  }


  /**
   * Set the path of this node on KDTree
   */
  public void setNodePath(int[] path) {
    // The path is cloned so that later changes to the caller's array do not alter this node.
    this.path = (int[])path.clone();
  }


  /**
   * Set the ISBounds of this node
   */
  public void setBaseBounds(ISBounds bounds) {
    baseBounds = (ISBounds)bounds.clone();
  }


  /**
   * Set the ID of the sibling.  The ID of the sibling
   * is the ID of the node in the ARRSTree
   */
  public void setSibling(int sib) {
    siblingId = sib;
  }
  

  /**
   * Get the sibling of this node.  The sibling node
   * is NOT a clone, it is a reference to the actual
   * node in the ARRSTree.
   */
  public ARRSNode getSibling(ArrayList tree) {
    // For the youngest child, the sibling returned is the parent node. An unset sibling (-1) gives
    // null.
    ARRSNode sib = null;
    
    if (this.siblingId == -1) {
      return null;
    }
    
    sib = (ARRSNode)tree.get(this.siblingId);
    return sib;
  } // end of getSibling()

  
  /**
   * Get the ID of this node in the ARRSTree.
   */
  public int getID() {
    return nodeId;
  }


  /**
   * Get the ID of the this node's sibling in the ARRSTree.
   */
  public int getSiblingID() {
    return siblingId;
  }

  
  public ISBounds getBaseBounds() {
    // The stored object itself is returned, so changes to it alter this node's bounds.
    return baseBounds;
  }


  /**
   * Get the path of this node
   */
  public int [] getPath() {
    return path;
  }


  /**
   *  Set CellIndexable -- used to access the CellMap
   */
  public void setCellIndexable(CellIndexable cellSource) {
    this.cellSource = cellSource;
  }


  /**
   * Get the CellIndexable associated with this node.
   */
  public CellIndexable getCellIndexable() {
    return cellSource;
  }
  

} // end of class ARRSNode
