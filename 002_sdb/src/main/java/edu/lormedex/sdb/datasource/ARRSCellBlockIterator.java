package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Globals;

import java.util.ArrayList;

/**
 * @brief Iterates over the leaf cell blocks of the ARRSTree of an
 * ARRSCellDataSource, in the order of the tree's leaf list. Each block is
 * given the path of its leaf node in the tree.
 */
public class ARRSCellBlockIterator extends CellBlockIterator {

  private CellIndexable cellblock;
  private ArrayList leafList;
  private int current;

  /**
   * @param cb an ARRSCellDataSource.
   */
  public ARRSCellBlockIterator(CellIndexable cb) {
    cellblock = cb;
  }

  /**
   * Moves to the first leaf. The paths of the tree's nodes are built if the
   * root has none.
   */
  public void init() {
    ARRSTree tree = ((ARRSCellDataSource)cellblock).getARRSTree();
    if (tree.getNumOfNodes() >= 0 && tree.getNode(0).getPath() == null) {
      tree.buildTreePath();
    }
    leafList = tree.getLeafList();
    current = 0;
    valid = leafList.size() > 0;
    if (valid) {
      setPath();
    }
  }

  public boolean next() {
    if (!valid) {
      return false;
    }
    current++;
    valid = current < leafList.size();
    if (valid) {
      setPath();
    }
    return valid;
  }

  /**
   * @return the leaf nodes of the tree.
   */
  public ArrayList getLeafBlockList() {
    return leafList;
  }

  /**
   * @return the CellIndexable of the current leaf.
   */
  public CellIndexable getLeafCellBlock() {
    return ((ARRSNode)leafList.get(current)).getCellIndexable();
  }

  /**
   * @return the cell block of the current leaf, or null if it is not a DataBlock.
   */
  public DataBlock getDataBlock() {
    CellIndexable cb = getLeafCellBlock();
    return (cb instanceof DataBlock) ? (DataBlock)cb : null;
  }

  /**
   * Gives the current leaf's block the path of the leaf node.
   */
  private void setPath() {
    ARRSNode node = (ARRSNode)leafList.get(current);
    CellIndexable cb = node.getCellIndexable();
    if (cb instanceof URCellBlock) {
      ((URCellBlock)cb).setPath(node.getPath());
    }
    if (cb instanceof RegCellDataSource) {
      ((RegCellDataSource)cb).setPath(node.getPath());
    }
  }

  public String toString(String indent) {
    String indent2 = indent + Globals.toStringIndent;
    StringBuffer result = new StringBuffer(indent + "{ ARRSCellBlockIterator:\n");
    result.append(indent2 + "valid = " + valid + "\n");
    result.append(indent2 + "leaf " + current + " of " +
                  (leafList == null ? 0 : leafList.size()) + "\n");
    result.append(indent + "}");
    return new String(result);
  }
}
