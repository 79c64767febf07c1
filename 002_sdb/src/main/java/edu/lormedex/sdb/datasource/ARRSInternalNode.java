package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.SDBError;

import java.util.ArrayList;

 /**
 * @brief ARRSInternalNode is the abstract class for the 
 * internal node of a tree supported by ARRSTree which 
 * could include KDTree, and NTree.  
 */


public abstract class ARRSInternalNode extends ARRSNode {

  // the id of the eldest child of this internal node
  protected int firstChildId = -1;
  // the id of the youngest child of this internal node
  protected int lastChildId;
  // the number of child the internal node has
  protected short numChildren;
  
  
  //////////////////////
  // Methods
  //////////////////////

  public ARRSInternalNode() {
    this((ISBounds)null, (CellIndexable)null);
  }

  
  public ARRSInternalNode(ISBounds bounds) {
    this(bounds, (CellIndexable)null);
  }

  
  public ARRSInternalNode(ISBounds bounds, CellIndexable cellSource) {
    super(bounds, cellSource);

    lastChildId = -1;
    numChildren = 0;
  }

  
  /**
   * Only bounds and cell source are copied. firstChildId is -1 from its initializer, lastChildId
   * is 0 and numChildren is 0, so the copy has no children.
   */
  public ARRSInternalNode (ARRSInternalNode src) {
    super(src);
  }

  
  /**
   * @return the maximum number of children the node can have based
   * on the type of node
   */
  public abstract int maxChildren();


  /**
   * Set the ID of the eldest child of this node
   */
  public void setFirstChildID(int eldest) {
    firstChildId = eldest;
  }

  
  /**
   * get the ID of the eldest child of this node
   */
  public int getFirstChildID() { 
    return firstChildId;
  }

  
  /**
   * Set the ID of the youngest child of this node
   */
  public void setLastChildID(int youngest) {
    lastChildId = youngest;
  }

  
  /**
   * get the number of children of this node
   */
  public int getNumChildren() { 
    return numChildren;
  }


  public int getLastChildID() {
    return lastChildId;
  }
  
  
  /**
   * Appends the node as the youngest child of this node, linking the
   * older sibling to it; the new node's sibling points back to this
   * parent.
   * @return true if there was room for another child, else false.
   */
  public boolean addChild(ArrayList treeNodes, ARRSNode node) {
    // Children form a chain of sibling IDs starting at firstChildId. The youngest child's sibling
    // is this parent's ID, which is lower than any child ID because ARRSTree hands out increasing
    // IDs. getChild() and getChildren() rely on that to find the end of the chain.
    int numKids = this.getNumChildren();
    int newId = node.getID();
    boolean success = true;
     
    // Set the sibling ID for the child node
    node.setSibling(this.nodeId);

    // check siblings
    if (numKids >= this.maxChildren()) {
      SDBError err = new SDBError(2,
				  "Tried to add child to full parent node.");
      success = false;
    }
    else if (numKids == 0) {
      this.setFirstChildID(newId);
    }
    else {
      // lastChildId is used as a list index, so node IDs must equal their positions in treeNodes.
      ARRSNode olderSibling = (ARRSNode)treeNodes.get(lastChildId);
      olderSibling.setSibling(newId);
    }

    if (success) {
      this.lastChildId = newId;
      this.numChildren++;
    }

    return success;
  } // end of addChild()


  /**
   * Unlike addChild(), this assigns the ID and appends the node to treeNodes itself. IDs stay
   * equal to list positions only when id == treeNodes.size().
   */
  public boolean addNode(ArrayList treeNodes, ARRSNode node, 
			 int parentId, int id, int max_child_num) {
    boolean result;

    // This is the first child. The node keeps whatever sibling ID it already had.
    if ( this.getFirstChildID() == -1 ) {
      this.setFirstChildID(id); // returns void
      // Assign 'id' to the node's ARRSTreeID
      node.setID(id);
      // Store this parent back at its own slot
      treeNodes.set(parentId, this);
      // Add child to the treeNodes list so the newest sibling
      // can cross-reference it.
      treeNodes.add(node);
      
      result = true;
    }
    else { // There already exists at least one child
      boolean atCapacity = false;
      int index;
      int numSibs= getChildren(treeNodes).length;

      ARRSNode olderSibling;
      if (numSibs >= max_child_num)
        atCapacity = true; // Can't currently handle this

      if (!atCapacity) {
        node.setID(id);
        // In this path, a later child points back to the parent only when it fills the last of
        // max_child_num slots.
        if (numSibs == (max_child_num-1))// the last possible sibling
          node.setSibling(parentId); // then it points back to parent.

        // The current youngest child is found by walking the chain, not by using lastChildId.
        index = getChildren(treeNodes)[numSibs-1].getID();
        olderSibling = (ARRSNode)treeNodes.get(index);
        olderSibling.setSibling(id);
        treeNodes.set(index, olderSibling);
        
        // Add node to the treeNodes list so the newest sibling
        // can cross-reference it.
        treeNodes.add(node);

        result = true;
      }
      else
        result = false; 
    }

    if (result) {
      this.lastChildId = id;
      this.numChildren++;
    }

    return result;
  } // end of addNode()
  

  /**
   * @return the child node at location i,
   *         null if i is out of range
   */
  public ARRSNode getChild(ArrayList tree, int i) {
    int num = 0;
    int id = firstChildId;

    if ( id == -1 ) {
      return null;
    }
    
    if ( id >= tree.size() ) {
      return null;
    }

    ARRSNode temp = (ARRSNode)tree.get(id);

    // Each step follows one sibling link. For example, with children 3, 4, 7 under parent 1, i=2
    // returns 7, and i=3 stops at 7 because its sibling 1 is lower than 7, so it returns null.
    while (num != i) {
      num++;
      if (temp.getSiblingID() < id)  // sibling link points back to the parent
  	return null;
      else {
  	id = temp.getSiblingID();
  	temp = (ARRSNode)tree.get(id);
      }
    }
    return temp;
  } // end of getChild()
  

  /**
   * @return an array of all the child nodes.
   */
  public ARRSNode[] getChildren(ArrayList tree) {
    ArrayList children = new ArrayList();
    int id = firstChildId;
    ARRSNode child[];

    // A node with no children gives null, not an empty array.
    if ( id == -1 ) {
      return null;
    }
    
    ARRSNode temp = (ARRSNode)tree.get(id);
    
    while(true) {
      children.add(temp);
      // The chain ends when a sibling ID is lower than the current ID. That covers both the link
      // back to the parent and an unset sibling of -1.
      if (temp.getSiblingID() < id)
	break;
      else {
	id = temp.getSiblingID();
	temp = (ARRSNode)tree.get(id);
      }	
    } 
    if (children.isEmpty()) {
      System.out.println("no children");
      return null;
    }
    else {
      int num = children.size();
      child = new ARRSNode[num];
      for (int i=0; i< num; i++) {
	child[i] = (ARRSNode)children.get(i);
      }
    }
    return child;
  } // end of getChildren()


  /**
   * @return the treeID of the child node at location i,
   *         -1 if i is out of range
   */
  public int getChildID(ArrayList tree, int i) {
    ARRSNode node = this.getChild(tree, i);
     if ( node == null) {
       return -1;
     }
    return this.getChild(tree, i).getID();
  } // end of getChildID()

  
} // end of class ARRSInternalNode
