package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.RecordDescriptor;

/**
 * @brief ARRSCopyDataBlock extends DataBlockProxy
 * to hold the index and point data of an already
 * loaded copy of an ARRSTree leaf node.
 *
 */
 public class ARRSCopyDataBlock extends DataBlockProxy {

  private DataCollection pointDC = null;
  private DataCollection indexPointDC = null;
  private int lowIndex = 0;
  private int highIndex = 0;


  // Don't allow default constructor
  private ARRSCopyDataBlock() {}


  public ARRSCopyDataBlock(ISBounds isb, 
			   RecordDescriptor recordDesc,
 			   AxisOrdering ordering) {
    super(isb, recordDesc, ordering);
  }


  public ARRSCopyDataBlock(ISBounds isb, 
			   RecordDescriptor recordDesc) {
    super(isb, recordDesc);
  }


  /** @param indexDC The index points of a ARRSCopy.
   *  @param low The low index into the index dc.
   *  @param high The high index into the index dc.
   */
  public void setIndexData(DataCollection indexDC, int low, int high) {
    // low and high are stored as given, without checks against indexDC's size or that low <= high.
    indexPointDC = indexDC;
    lowIndex = low;
    highIndex = high;
  }

  public void setPointData(DataCollection pointDC) {
    this.pointDC = pointDC;
  }

  public DataCollection getIndexDC() {
    return indexPointDC;
  }

  public int getIndexHigh() {
    return highIndex;
  }


  public int getIndexLow() {
    return lowIndex;
  }

  
  /**
   * @return Always returns a null DataBlock.
   */
  protected DataBlock loadData() {
    // Nothing is loaded here. The data is attached through setIndexData() and setPointData()
    // instead.
    return null;
  }


} // end of class ARRSCopyDataBlock
