/*
 * Holds the cell block shape, base position and base shape of one resolution level and derives
 * index-space bounds from them. The no-arg constructor leaves all three null, so they must be set
 * before getBaseBounds, getCellBlockBounds or toString, which would otherwise throw
 * NullPointerException.
 */
package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Globals;

/** The resolution of a text element that represents a particular
 * dimension at a particular resolution.
 * 
 */
public class DimResolution {

  private IntegerIndexSpaceID cellblockshape;
  private IntegerIndexSpaceID baseposition;
  private IntegerIndexSpaceID baseshape;

  public DimResolution() {

     cellblockshape = null;
     baseposition = null;
     baseshape = null;
  }


  public DimResolution(IntegerIndexSpaceID csize,
                       IntegerIndexSpaceID bpos,
                       IntegerIndexSpaceID bsize) {

     cellblockshape = csize;
     baseposition = bpos;
     baseshape = bsize;
  }

  public void setCellBlockShape(IntegerIndexSpaceID csize) {

     cellblockshape = csize;
  }

  public void setBasePosition(IntegerIndexSpaceID bpos) {

     baseposition = bpos;
  }

  public void setBaseShape(IntegerIndexSpaceID bsize) {
     
     baseshape = bsize;
  }

  public IntegerIndexSpaceID getCellBlockShape() {

     return cellblockshape;
  }

  public IntegerIndexSpaceID getBasePosition() {

     return baseposition;
  }

  public IntegerIndexSpaceID getBaseShape() {

     return baseshape;
  }

  /**
   * Upper corner is position plus shape per axis, e.g. position (2,3) and shape (4,5) give low
   * (2,3) and up (6,8).
   */
  public ISBounds getBaseBounds() {
    // Check on making sure cloning works right later.
    int[] low = (int[])(baseposition.refCoords().clone());
    int[] size = (int[])(baseshape.refCoords().clone());
    int dim = low.length;
    int[] up = new int[dim];

    for (int i = 0; i < dim; ++i)
       up[i] = low[i] + size[i];

    return new ISBounds(low, up); 
  }

  /**
   * Bounds start at the origin and the upper corner is shape minus one, e.g. shape (4,5) gives low
   * (0,0) and up (3,4).
   */
  public ISBounds getCellBlockBounds() {
    // Check on making sure cloning works right later.
    int[] size = (int[])(cellblockshape.refCoords().clone());
    int dim = size.length;
    int[] low = new int[dim];
    int[] up = new int[dim];

    for (int i = 0; i < dim; ++i) { 
       low[i] = 0;
       up[i] = low[i] + size[i] - 1;
    }

    return new ISBounds(low, up);
  }
   
  public String toString() {
    return toString("");
  }

  /**
   * Nested fields get one extra Globals.toStringIndent so the text lines up inside an enclosing
   * object's output.
   */
  public String toString(String indent) {

    String indent2 = indent + Globals.toStringIndent;
    StringBuffer result = new StringBuffer(indent + "{ DimResolution:\n");

    result.append(indent2 + "Cellblock size: ");
    result.append(cellblockshape.toString() + "\n");
     
    result.append(indent2 + "Base position: ");
    result.append(baseposition.toString() + "\n");
     
    result.append(indent2 + "Base shape: ");
    result.append(baseshape.toString() + "\n");
     
    result.append(indent + "}");
     
    return new String(result);
  }

}
