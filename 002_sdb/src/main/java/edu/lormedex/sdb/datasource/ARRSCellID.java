package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Globals;

/**
 * @brief Represents an ARRS URCell by extending
 * from RectilinearCellID.  Contains the position
 * of the cell in the address space of the ARRS
 * Cell view.
 *
 */
public class ARRSCellID  extends RectilinearCellID { 

  // the path of this leaf node in the KDTree
  private int[] path;
  
  //////////////
  // Methods
  /////////////
  public ARRSCellID() {
    super();
    
    path = null;
  }

  
  public ARRSCellID(IndexSpaceID p) {
    super(p);

    path = null;
  }


  public ARRSCellID(IndexSpaceID p, int[] path) {
    super(p);

    // The array is cloned so that later changes to the caller's array do not alter this ID. A null
    // path throws NullPointerException.
    this.path = (int[])path.clone();
  }


  /**
   * Get the path to the URCell in the KDTree.
   * The id is an array of the offsets along the
   * path starting with the root.
   *
   * @return the KD path, or null if none has been set
   */
  public int[] getPath() {
    // The stored array itself is returned, so a caller that modifies it changes this ID's path.
    return path;
  }


  /**
   * Set the path to the URCell in the KDTree.
   * The id is an array of the offsets along the
   * path starting with the root.
   *
   * @param path the KD path
   */
  public void setPath(int[] path) {
    this.path = (int[])path.clone();
  }
  
  
  public String toString(String indent) {
    String indent2 = indent + Globals.toStringIndent;
    StringBuffer result = new StringBuffer(indent+"{ ARRSCellID:\n");

    result.append(indent2+"Position is: ");
    result.append(position.toString()+"\n");
    // The path is printed only once set and not empty. For example, {0, 2, 1} prints
    // "<PATH (0, 2, 1)>".
    if ( this.path != null && path.length > 0 ) {
      result.append(indent2+"Path is:     <PATH (");
      for (int i=0; i<path.length-1; i++) {
	result.append(path[i]+", ");
      }
      result.append(path[path.length-1]+")>\n");
    }
    
    result.append(indent+"}");
    return new String(result);
  }


} // end of class ARRSCellID
