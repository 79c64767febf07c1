package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.SDBError;

import java.util.ArrayList;

/**
 * @brief ARRSTree is the base class of all the
 * tree based datasource.
 */


public class ARRSTree {

  // arrays of node objects in ARRSTree
  private ArrayList nodeList;
  // the list of leafs
  private ArrayList leafNodeList;
  // Id of total ARRSNodes in ARRSTree
  private int totalNodes;


  ///////////////
  // Methods
  ///////////////
  public ARRSTree() {
    // A node's ID is its index in nodeList.
    nodeList = new ArrayList();
    leafNodeList = new ArrayList();
    // totalNodes holds the highest assigned ID, which is one less than the node count.
    totalNodes=-1;		// so first node starts at 0
  }

  
  /**
   *  add a node to the tree with given parent's ID
   */
  public boolean addNode(ARRSNode node, int parentId) {
    ARRSInternalNode parent = null;
            
    // if the nodeList is empty, we have to add the root node
    if (nodeList.isEmpty()) {
      // Only the root may be added with parentId -1, and only into an empty tree.
      if (parentId != -1) {	// sanity check
	SDBError err = new SDBError(1, 
				    "Empty tree, parentID not -1");
	return false;
      }
      else {
	totalNodes++;
	node.setID(0);	// root ID is always 0
	nodeList.add(node);

	// add the node to the leaf node list if necessary
	if (node instanceof ARRSLeafNode) {
	  leafNodeList.add(node);
	}

	return true;
      } // end of add root
    } 

        
    // Obtain a reference to this node's parent from the ARRSTree's list
    // of nodes (should be an internal node)
    try {
      // An ID out of range, including -1 on a non-empty tree, lands in the
      // IndexOutOfBoundsException handler.
      parent = (ARRSInternalNode)nodeList.get(parentId);
    }
    catch (IndexOutOfBoundsException e) {
      SDBError err = new SDBError(1,
				  "Parent id invalid: "+parentId);
      return false;
    }
    catch (ClassCastException cce) {
      SDBError err = new SDBError(1,
				  "Parent id not an Internal Node: "+parentId);
      return false;
    }
    
    // Assign new id to the new node about to be added
    totalNodes++;
    node.setID(totalNodes);

    // Add node to parent's list of children nodes
    boolean success = parent.addChild(nodeList, node); 

    // If parent accepted the new child node
    if (success) {
      // add to nodelist
      nodeList.add(node);
      // add the node to the leaf node list if necessary
      if (node instanceof ARRSLeafNode) {
	leafNodeList.add(node);
      }
    }
    else {
      // Undoing the increment keeps the next ID equal to the next free nodeList position.
      totalNodes--;
    }

    return success;
  }


  /**
   *  build the tree path of every node below the root.
   *  The root gets the path (-1).
   */
  public void buildTreePath() {
    ARRSNode node;
    // The root's path is {-1}, but child paths do not include it. For example, the second child of
    // the root's first child gets {0, 1}.
    int[] p = new int[1];
    
    if (nodeList.size() == 0) {
      return;
    }

    node = getNode(0);
    p[0] = -1;
    node.setNodePath(p);
    
    // recursively build the path to all nodes below NTree or KD nodes
    if (node instanceof NTreeNode || node instanceof KDNode) {
      // Only NTree and KD subtrees are descended, so nodes under other internal node types keep
      // their previous paths.
      buildSubTreePath(node, null);
    }

  } // end of buildTreePath()


  private void buildSubTreePath(ARRSNode node, int[] p) {
    int[] childpath;
    int childnum = 0;
    ARRSNode[] nodes;
    
    nodes = getChildren(node);

    // no sub-tree node
    if ( nodes==null || nodes.length==0 ) {
      return;
    }
    
    for ( int i=0; i<nodes.length; i++ ) {
      // build the path (int[]) for this child node
      if ( p==null ) {
	childpath = new int[1];
	childpath[0] = childnum;
      } else {
	childpath = new int[p.length+1];
	for (int j=0; j<p.length; j++) {
	  childpath[j] = p[j];
	}
	// childnum is the child's position along the sibling chain, counted from 0.
	childpath[p.length] = childnum;
      }

      // set path for this child node
      nodes[i].setNodePath(childpath);
      
      // cont recursion to its sub-tree
      if (nodes[i] instanceof NTreeNode || nodes[i] instanceof KDNode) {
	buildSubTreePath(nodes[i], childpath);
      }

      // increment child number
      childnum++;
    }

  } // end of buildSubTreePath()
  

  /**
   * @return Pointer to the node with the given ID, else NULL
   */
  public ARRSNode getNode(int id) {
    // An out-of-range or negative ID prints a message and returns null.
    Object obj = null;
    try {
      obj = nodeList.get(id);
    }
    catch (IndexOutOfBoundsException e) {
      System.out.println("ARRSTree.getNode: Index out of range: " + id);
    }
    
    return (ARRSNode)obj;
  }


  /**
   * @return the child node at location i or NULL if no child
   */ 
  public ARRSNode getChild(ARRSNode node, int i) { 
    if (node instanceof ARRSInternalNode)
      return ((ARRSInternalNode)node).getChild(nodeList, i);
    else
      return null;
  }


  /**
   * @return the sibling node or NULL if it has none
   */
  public ARRSNode getSibling(ARRSNode node) {
    return node.getSibling(nodeList);
  }


  /**
   * @return all the children of this node, or null if there are none
   */
  public ARRSNode[] getChildren(ARRSNode node) { 
    if (node instanceof ARRSInternalNode)
      return((ARRSInternalNode)node).getChildren(nodeList);
    else
      return null;
  }


  public ArrayList getNodeList() {
    // The live list is returned, and changes to it change the tree.
    return nodeList;
  }


  /**
   *  @return total number of nodes in ARRSTree
   */
  public int getNumOfNodes() {
    // Returns the highest assigned ID, not the count. It is -1 for an empty tree, and 4 for a
    // five-node tree.
    return totalNodes;
  }


  /** @return the leaf node list */
  public ArrayList getLeafList() {
    return leafNodeList;
  }


  /** clear the leaf list */
  public void clearLeafList() {
    leafNodeList.clear();
  }
  
  
  public void treeClear() {
    nodeList.clear();
    leafNodeList.clear();
    totalNodes=-1;
  }


  /**
   * traverse the tree and build the leaf list base on
   * whether the ARRSNode is an ARRSLeafNode.  This
   * method may be used to make sure things are set
   * up properly.
   */
  public void buildLeafList() {
    ARRSNode node;
    
    // The list is rebuilt from scratch in depth-first sibling-chain order, which can differ from
    // the insertion order addNode() produces.
    leafNodeList.clear();

    if (nodeList.isEmpty())
      return;

    node = getNode(0);

    if (node instanceof ARRSLeafNode) {
      leafNodeList.add(node);
    } else if (node instanceof ARRSInternalNode) {
      _buildLeafList(node);
    } else {
      // A root that is neither leaf nor internal only reports an error, and the leaf list stays
      // empty.
      SDBError err = new SDBError(2,
				  "unexpected leaf: "+
				  node.getClass().getName());
    }
  } // end of buildLeafList()
  

  private void _buildLeafList(ARRSNode node) {
    ARRSNode nodes[] = ((ARRSInternalNode)node).getChildren(nodeList);
    
    if ( nodes==null || nodes.length<=0 ) {
	  return;
    }

    for ( int i=0; i<nodes.length; i++ ) {
      // Only NTree and KD internal nodes are descended. Leaves under other internal node types are
      // not listed.
      if ( nodes[i] instanceof ARRSLeafNode ) {
	leafNodeList.add(nodes[i]);
      } else if (nodes[i] instanceof NTreeNode || 
		 nodes[i] instanceof KDNode) {
	_buildLeafList(nodes[i]);
      }
    }
    

  } // end of _buildLeafList()


  public String toString() {
    // The tree must not be empty, because get(0) throws IndexOutOfBoundsException.
    ARRSNode node = (ARRSNode)nodeList.get(0);
    return printNode(node);
  }
  

  public String printNode(ARRSNode node) {
    return printNode(0, node);
  }
  

  public String printNode(int indent, ARRSNode node) {
    // Each tree level adds 6 spaces of indent, and a node's fields sit 3 deeper than its header.
    // For example, the root header is at 0 and its fields at 3, and a child's header is at 6 and
    // its fields at 9.
    int space1 = 3 + indent;
    int space2 = 6 + indent;
    StringBuffer result = new StringBuffer("");
    int i;
    int[] path;
    
    for (i=0; i<indent; i++) {
      result.append(" ");
    }
    // ID 0 is labelled "Root" whatever its node type.
    if (node.getID() == 0) {
      result.append("Root: \n");
    }
    else if (node.getID()!=0 && node instanceof ARRSClippedLeafNode) {
      result.append("Leaf clipped node: \n");
    }
    else if (node.getID()!=0 && node instanceof ARRSLeafNode) {
      result.append("Leaf node: \n");
    }
    else {
      result.append("Internal node: \n");
    }
    for (i=0; i<space1; i++) {
      result.append(" ");
    }
    result.append("Node ID = " + node.getID() + "\n");
    for (i=0; i<space1; i++) {
      result.append(" ");
    }
    result.append("Base bounds: "+node.getBaseBounds()+"\n");
    for (i=0; i<space1; i++) {
      result.append(" ");
    }
    if ( node instanceof ARRSClippedLeafNode ) {
      result.append("Sub bounds: "+
		    ((ARRSClippedLeafNode)node).getSubBounds()+
		    "\n");
      for (i=0; i<space1; i++) {
	result.append(" ");
      }
    }
    path = node.getPath();
    if (path!=null) {
      result.append("Path: <PATH (");
      for (i=0; i<path.length-1; i++) {
	result.append(path[i]+", ");
      }
      result.append(path[path.length-1]+")>\n");
    }
    else {
      result.append("Path: null\n");
    }  
    for (i=0; i<space1; i++) {
      result.append(" ");
    }
    result.append("Sibling = " + node.getSiblingID() + "\n");  
    if (node instanceof ARRSInternalNode) {
      for (i=0; i<space1; i++) {
      	result.append(" ");
      }
      result.append("Eldest = "+
	    ((ARRSInternalNode)node).getFirstChildID()+"\n");
    }
    for (i=0; i<space1; i++) {
      result.append(" ");
    }
    result.append("Children: \n");
    // Any node other than an ARRSCopyLeafNode or a childless internal node is printed through the
    // cast to ARRSInternalNode below.
    if ( node instanceof  ARRSCopyLeafNode || 
	 ( node instanceof ARRSInternalNode &&
	   ((ARRSInternalNode)node).getNumChildren() == 0 ) ) {
      for ( int j=0; j<space2; j++) {
	result.append(" ");
      }
      result.append("No children\n\n");
    } else {
      
      ARRSNode[] children = ((ARRSInternalNode)node).getChildren(nodeList);
      int len = children.length;
      for (i=0; i<len; i++) {
	result.append(printNode(space2, children[i]));
      }
    }
    return new String(result);    
  } // end of printNode()
  
  
} // end of class ARRSTree
