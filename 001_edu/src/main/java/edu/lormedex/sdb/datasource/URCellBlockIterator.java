package edu.lormedex.sdb.datasource;

/**
 * Iterator over the UR-CellBlocks of a CellIndexable, stepping through
 * sub-bounds of a given resolution.
 */

public class URCellBlockIterator extends CellBlockIterator {
  
  /**
   * The iterator steps iter over sub-bounds of resolution shaped by shapes and gaps. resolution,
   * shapes and gaps are cloned so that caller changes cannot alter the iteration.
   */
  private CellIndexable cellindexable;
  private URCellBlock block;
  private ISBounds resolution;
  private int[] shapes;
  private int[] gaps;
  private ISBoundsIterator iter;
  
  
  /**
   * Create an iterator, given a cellindexable, and a resolution.
   */
  public URCellBlockIterator(CellIndexable indexable, ISBounds resolution, int[] shapes,
                             int[] gaps)   {
    cellindexable =  indexable;
    this.resolution =  (ISBounds)resolution.clone();
    this.shapes =  (int[])shapes.clone();
    this.gaps =  (int[])gaps.clone();
    iter = new ISBoundsIterator(this.resolution, this.shapes, this.gaps );
  }
  
  /*
   *  This function moves the iterator to the first element.
   */
  public void init() {
    iter.init();
    
    // A single URCellBlock is reused for every step, and each next() refills it. Copy its data
    // before advancing if it must outlive the step.
    block = new URCellBlock(iter, cellindexable.getRecordDescriptor());
    // On an empty iteration no block is filled.
    if (iter.valid()) {
      valid = true;
      cellindexable.urCellBlock(block, iter, resolution);
    }
  }
  
  /**
   * This function moves the iterator to the next element.
   *
   * @return <CODE>true</CODE> if the iterator refers to a valid element.
   */
  public boolean next() {
    if (! valid)
      return false;
    else {
      iter.next();
      if (iter.valid()) {
        valid = true;
        cellindexable.urCellBlock(block, iter, resolution);
        return true;
      }
      else {
        valid = false;
        return false;
      }
    }
  }
  
  public DataBlock getDataBlock() {
    return block;
  }
  
  public String toString(String indent) {
    
    return null;
    
  }
}
