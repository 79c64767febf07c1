package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.RecordSpec;
import edu.lormedex.sdb.common.SDBError;

/**
 * @brief A class representing an ARRSTree data source that can
 * iterate over cells the source contains data for.
 */

public abstract class ARRSCellDataSource extends CellDataSource {
  // DataSource ref
  protected DataSource pointDS;

  // ARRSTree ref 
  protected ARRSTree tree;

  // subtree of ARRSTree the cell subblock queries assume as the root
  // of the ARRSTree
  protected ARRSTree subtree;

  
  ///////////////
  // Methods
  ///////////////
  public ARRSCellDataSource() {
    super();
    
    pointDS = null;
    tree    = null;
    subtree = null;
  }

  public ARRSCellDataSource(ARRSTree tree, DataSource pointds) {
    super();
    
    pointDS = pointds;
    this.tree    = tree;
    subtree = null;

    // init() reads both the tree and pointDS, so it runs only after both fields are assigned.
    init();
  }
  
  public void activate() {
    pointDS.activate();
  }

  public void deactivate() {
    pointDS.deactivate();
  }

  public void setBaseBounds(ISBounds basebounds) {
    // A clone is stored, not the caller's object, so later changes to basebounds do not move this
    // source's bounds.
    bounds = (ISBounds)basebounds.clone();
  }

  
  public void setPointDS(DataSource pds) {
    pointDS = pds;
  }
  
  public void setARRSTree(ARRSTree tree) {
    // Clearing the old tree empties its node and leaf lists, and anyone else holding that tree
    // sees it empty too.
    if (this.tree != null) {
      this.tree.treeClear();
    }
    this.tree = tree;

    // Set up parameters for the client DataSource
    if (pointDS != null) {
      // init() needs pointDS for the record descriptor and attribute count, so it is deferred
      // while no point source is set.
      init();
    }
  }

  /**
   * The bounds come from the root node (ID 0), and bounds is the root's own ISBounds object, not a
   * copy. With a null tree, bounds, dimensionality and the record fields keep their previous
   * values.
   */
  protected void init() {
    ARRSNode node = null;
    
    if (this.tree != null) {
      // The tree must already hold a root, because getNode(0) gives null on an empty tree.
      node = tree.getNode(0);
      bounds = node.getBaseBounds();

      dimensionality = bounds.dim();
      recordDesc = pointDS.getRecordDescriptor();
      numAttributes = pointDS.getNumAttributes();
    }
  }

  public ARRSTree getARRSTree() {
    return tree;
  }

  public DataSource getPointDS() {
    return pointDS;
  }

  
  /**
   * Returns -1 because this source reports no cell count.
   */
  public int size() {
    return -1;
  }
  
  public ISBounds getBaseBounds() {
    // The stored object itself is returned, so changes to it by the caller affect this source and
    // the tree root it came from.
    return bounds;
  }

  /**
   * Not implemented for AR cells; only reports an error.
   * @param isid IndexSpaceID to set Datum at.
   * @param d What value to set at IndexSpaceID.
   */
  public void setDatum(IndexSpaceID isid, Datum d) {
    SDBError err = new SDBError(2,
				"Unimplemented AR Cell functionality.");
  }
  
  /**
   * @param isBounds bounds to return the data block for
   * @return A block of data corresponding to the cells inside the
   * given bounds.
   */
  public abstract DataBlock subblock(ISBounds isBounds);


  /**
   * @param theBlock DataBlock to set data for
   * @param dstBounds Bounds of the cell being used.
   * Sets the data block for the data given these parameters.
   */
  public abstract void subblock(DataBlock theBlock, ISBounds dstBounds);
  
  /**
   * Not implemented for AR cells; only reports an error.
   * @param theBlock DataBlock to set data for
   * @param dstBounds Desired bounds of the retrieved data block.
   * @param srcBounds Bounds of the cell being used.
   */
  public void subblock(DataBlock theBlock, ISBounds dstBounds,
		       ISBounds srcBounds) {
    SDBError err = new SDBError(2,
				"Unimplemented AR Cell functionality.");
  }

  
  /**
   * Not implemented for AR cells; only reports an error.
   * @param theBlock DataBlock to set data for
   * @param dstBounds Desired bounds of the retrieved data block.
   * @param srcBounds Bounds of the cell being used.
   * @param mp FieldIDMapper object used for WHERE clause management.
   */
  public void subblock(DataBlock theBlock, ISBounds dstBounds,
		       ISBounds srcBounds, FieldIDMapper mp) {
    SDBError err = new SDBError(2,
				"Unimplemented AR Cell functionality.");
  }

  
  /** Not implemented for AR cells; reports an error.
   *  @return always null.
   */
  public Datum[] data() {
    SDBError err = new SDBError(2,
				"Unimplemented AR Cell functionality.");
    return null;
  }

  
  /** Not implemented for AR cells; only reports an error.
   * @param dtm Datum to store the result in.
   * @param id IndexSpaceID of the requested datum.
   */
  public void datum(Datum dtm, IndexSpaceID id) {
    SDBError err = new SDBError(2,
				"Unimplemented AR Cell functionality.");
  }
  
  
  /** Not implemented for AR cells; only reports an error.
   * @param dtm Datum to store the result in.
   * @param id IndexSpaceID of the requested datum.
   * @param fMap FieldIDMapper used to compute WHERE clause delivery.
   */
  public void datum(Datum dtm, IndexSpaceID id, FieldIDMapper fMap) {
    SDBError err = new SDBError(2,
				"Unimplemented AR Cell functionality.");
  }
  
  
  /** Not implemented for AR cells; only reports an error.
   * @param dtm Datum to store the result in.
   * @param id IndexSpaceID of the requested datum.
   * @param recSpec RecordSpec used to determine which fields to deliver.
   */
  public void datum(Datum dtm, IndexSpaceID id, RecordSpec recSpec) {
    SDBError err = new SDBError(2,
				"Unimplemented AR Cell functionality.");
  }


  /**
   * A helper function that adds a URCell data block into the
   * destination block.
   */
  public abstract void urCellBlock(DataBlock theBlock, ISBounds dstBounds,
				   ISBounds srcBounds);

} // end of class ARRSCellDataSource
