/*
 * A cell block whose size is the volume of its index-space bounds; size() and volume() both return
 * bounds.volume(), and every constructor defers to CellBlock.
 */
package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.RecordDescriptor;

public abstract class RectCellBlock extends CellBlock {
  public RectCellBlock(){
  }

  public RectCellBlock(ISBounds isb, AxisOrdering oa,
		       RecordDescriptor rd)

  {
    super(isb, oa, rd);

  }

  public RectCellBlock(ISBounds isb, RecordDescriptor rd){
    super(isb, rd);
  }

  public RectCellBlock(DataBlock b) {
    super (b);
  }
 
  public int volume() {
    return bounds.volume();
  }
  public int size() {
    return volume();
  }
  
 
}
