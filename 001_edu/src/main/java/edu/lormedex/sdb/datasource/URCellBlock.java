package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.Globals;
import edu.lormedex.sdb.common.IllegalArgumentError;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.common.RecordSpec;
import edu.lormedex.sdb.lattice.Point;

/**
 * The data structure to store the cell (simplex) data. A URCellBlock
 * contains an array record block derived from a Block records, as well
 * as information (basic parameters) about the cells. The representation of
 * the cells is similar to CellBlock.The cell block stores bounds (extents), the
 * record descriptor and a block of array records. The array record block
 * represents the set of vertices in the grid and each vertex contains
 * the values for each datum.</P>
 *
 * @see CellBlock
 */
public class URCellBlock extends RectCellBlock implements CellIndexable{
  
  /**
   * The resolution, when set, supplies this block's cell bounds and its base bounds. ptBlock holds
   * the vertex records the cells are built from.
   */
  private DimResolution resolution;
  private DataBlock ptBlock;
  private int[] path;
  
  /**
   * Default constructor.
   */
  public URCellBlock() {
    resolution = null;
    ptBlock = null;
    path = null;
  }
  
  /**
   * Constructor.
   * @param isb bounds (extent) of the CellBlock in the lattice.
   * @param ordering axis ordering that defines the layout.
   * @param recordDesc the record descriptor to use.
   */
  public URCellBlock(ISBounds isb,
                     AxisOrdering ordering,
                     RecordDescriptor recordDesc) {
    super(isb, ordering, recordDesc);
    resolution = null;
    ptBlock = null;
    path = null;
  }
  
  /**
   * Constructor, specifying the default interior ordering.
   * @param isb bounds (extent) of the CellBlock in the lattice.
   * @param recordDesc the RecordDescritpor to use.
   */
  public URCellBlock(ISBounds isb,
                     RecordDescriptor recordDesc) {
    super(isb, recordDesc);
    resolution = null;
    ptBlock = null;
    path = null;
  }
  
  /**
   * b must be a URCellBlock or the casts throw ClassCastException. The new block refers to the
   * same point block, resolution and path objects as b; none of them is copied.
   */
  public URCellBlock(DataBlock b) {
    super(b.getBounds(), b.getRecordDescriptor());
    ptBlock = ((URCellBlock)b).getPointDataBlock();
    resolution = ((URCellBlock)b).getDimResolution();
    path = ((URCellBlock)b).getPath();
  }
  
  /**
   * Set the resolution (dimension) of the UR cellblock.
   */
  public void setDimResolution(DimResolution resolution) {
    // This overwrites bounds with the resolution's cell-block bounds, replacing whatever bounds
    // the constructor set. resolution must not be null, or getCellBlockBounds throws
    // NullPointerException.
    this.resolution =  resolution;
    bounds = this.resolution.getCellBlockBounds();
  }
  
  /**
   * Set the path of the UR cellblock.
   */
  public void setPath(int[] path) {
    // The path is cloned, so later changes to the caller's array do not reach this block. A null
    // path clears it.
    if (path == null)  {
      this.path = null;
    }
    else this.path = (int[])path.clone();
  }
  
  /**
   * Set point data for this UR cellblock.
   */
  public void setPointDataBlock(DataBlock block) {
    ptBlock = block;
  }
  
  public int[] getPath() {
    return path;
  }
  
  public DimResolution getDimResolution() {
    return resolution;
  }
  
  /**
   * If only dim-res path info is stored in URCellBlock, the base
   * space isbounds is returned; or, the ISBounds of the point data
   * is returned.
   */
  public ISBounds getBaseBounds() {
    // This throws NullPointerException when neither a resolution nor a point block is set. The
    // result is a copy, so callers may modify it.
    if (resolution != null)  {
      return resolution.getBaseBounds().copy();
    }
    else return ptBlock.copyBounds();
  }
  
  /**
   * Provide a pretty string description of a CellBlock
   */
  public String toString() {
    return this.toString("");
  }
  
  public String toString(String indent) {
    String indent2 = indent + Globals.toStringIndent;
    StringBuffer result = new StringBuffer(indent + "{ URCellBlock:\n");
    result.append(indent2 + "Bounds: ");
    result.append(bounds.toString() + "\n");
    result.append(indent2 + "Point bounds: ");
    // The point block must be set before this is called.
    result.append(ptBlock.getBounds().toString() + "\n");
    if  (resolution != null)  {
      result.append(resolution.toString(indent2) + "\n");
    }
    if  (path != null && path.length > 0)  {
      result.append(indent2 + "Path is: "
                    + "    <PATH (");
      
      // The last entry is appended after the loop so that no trailing comma is written.
      for(int i = 0; i < path.length -1; i++) {
        result.append(path[i] + ", ");
      }
      result.append(path[path.length-1] + ")>\n");
    }
    result.append(indent + "}");
    
    return new String(result);
  }
  
  //----------------------------------------
  // From CellIndexable.
  
  public Datum datum(IndexSpaceID did) {return null;} // CellBlock probably should not use this
  public void datum(Datum d, int[] coordArray) {} // CellBlock probably should not use this
  public Datum datum(IndexSpaceID did, RecordSpec spec) {return null;} // CellBlock probably should not use this
  public void setDatum(IndexSpaceID isid, Datum d) {} // CellBlock probably should not use this
  
  /**
   * Create a new DataBlock containing a subset of this CellBlock.
   * Keep the same type as the original CellBlock.
   *
   * <P><em>NOT always IMPLEMENTED (returns NULL)...</em></P>
   *
   * <P>WARNING: This method is UNSAFE, irrespective of the IndexSpaceID.
   * See CellBlock.subblock for correct operation semantics.</P>
   *
   * @param db bounds (extent) of the subblock in the CellBlock
   * @return copy of CellBlock within the specified extent
   */
  public DataBlock subblock(ISBounds db) {
    // Without point data there is nothing to copy, so the result is null.
    if (ptBlock == null)  {
      return null;
    }
    
    // The vertices needed by cells db are db increased by 1 along each axis. For example, cells
    // 0..2 on an axis span vertices 0..3.
    ISBounds bd = db.copyIncreasedBy(1);
    // The result is null when the vertex region reaches past the stored points.
    if (!ptBlock.getBounds().contains(bd)) {
      new IllegalArgumentError(1, "The value of the bounds is invalid.");
      return null;
    }
    // The copied points are placed at the origin, so bd2 is the origin-based destination and bd is
    // the source region in ptBlock.
    DataBlock ptblock =  ptBlock.getRecordDescriptor().createDataBlock(bd.copyToOrigin());
    ISBounds bd2 = ptblock.getBounds();
    
    ptBlock.subblock(ptblock, bd2, bd);
    
    // The result keeps db as its cell bounds, while its point block is origin-based.
    URCellBlock ublock =  new URCellBlock(db, recordDesc);
    ublock.setPointDataBlock(ptblock);
    return ublock;
  }
  
  
  
  /**
   * Copy a region of this block to the destination CellBlock.
   *
   * @param theBlock destination CellBlock
   * @param dstBounds bounds (extent) of the destination  in the destination CellBlock
   * @param srcBounds bounds (extent) of the destination  in the source CellBlock
   */
  public void subblock(DataBlock theBlock, ISBounds dstBounds, ISBounds srcBounds) {
    // Without point data the destination is left untouched.
    if (ptBlock == null)  {
      return;
    }
    ISBounds  pointSrcBounds =  srcBounds.copyIncreasedBy(1);
    ISBounds  pointDstBounds =  dstBounds.copyIncreasedBy(1);
    
    try {
      // theBlock must be a URCellBlock. Any other type is caught as ClassCastException and nothing
      // is copied.
      URCellBlock cb = (URCellBlock) theBlock;
      DataBlock ptDataBlock;
      // If the destination has no point block, a new origin-based block sized to the source
      // vertices is created, and the dstBounds argument is not used. Otherwise the vertices go
      // into the destination's existing block at dstBounds increased by 1.
      if  (cb.getPointDataBlock() == null)  {
        ptDataBlock =  ptBlock.getRecordDescriptor().createDataBlock(pointSrcBounds.copyToOrigin());
        pointDstBounds  =ptDataBlock.getBounds();
        
      }
      else ptDataBlock =  cb.getPointDataBlock();
      ptBlock.subblock(ptDataBlock, pointDstBounds,pointSrcBounds );
      cb.setPointDataBlock(ptDataBlock);
      
    }
    
    
    catch (ClassCastException e)  {new IllegalArgumentError(1,"Non-CellBlock"+
                                                            " passed to CellDataSource.subblock().");}
  }
  
  /**
   * Copy a region of this block to the destination CellBlock.
   *
   * @param theBlock destination CellBlock
   * @param dstBounds bounds (extent) of the destination  in the destination CellBlock
   * @param srcBounds bounds (extent) of the destination  in the source CellBlock
   * @param mp the map of the field's ID;
   */
  public void subblock(DataBlock theBlock, ISBounds dstBounds, ISBounds srcBounds, FieldIDMapper mp) {
    // This behaves like the three-argument subblock, with mp passed through to the point copy.
    if (ptBlock == null)  {
      return;
    }
    ISBounds  pointSrcBounds =  srcBounds.copyIncreasedBy(1);
    ISBounds  pointDstBounds =  dstBounds.copyIncreasedBy(1);
    
    try {
      URCellBlock cb = (URCellBlock) theBlock;
      DataBlock ptDataBlock;
      if  (cb.getPointDataBlock() == null)  {
        ptDataBlock =  ptBlock.getRecordDescriptor().createDataBlock(pointSrcBounds.copyToOrigin());
        pointDstBounds = ptDataBlock.getBounds();
      }
      else  ptDataBlock =  cb.getPointDataBlock();
      ptBlock.subblock(ptDataBlock, pointDstBounds,pointSrcBounds,mp );
      cb.setPointDataBlock(ptDataBlock);
      
    }
    
    catch (ClassCastException e)  {new IllegalArgumentError(1,"Non-CellBlock"+
                                                            " passed to CellDataSource.subblock().");}
  }
  
  /**
   * Copy a region of this block to the destination CellBlock.
   *
   * @param theBlock destination CellBlock
   * @param dstBounds bounds (extent) of the destination  in the destination CellBlock
   * @param srcBounds bounds (extent) of the destination  in the source CellBlock
   * @param spec the specification specifies the desired datum plots;
   */
  public void subblock(DataBlock theBlock, ISBounds dstBounds, ISBounds srcBounds ,RecordSpec spec) {
    // This behaves like the three-argument subblock, with spec passed through to the point copy.
    if (ptBlock == null)  {
      return ;
    }
    ISBounds  pointSrcBounds =  srcBounds.copyIncreasedBy(1);
    ISBounds  pointDstBounds =  dstBounds.copyIncreasedBy(1);
    
    try {
      URCellBlock cb = (URCellBlock) theBlock;
      DataBlock ptDataBlock;
      if  (cb.getPointDataBlock() == null)  {
        ptDataBlock =  ptBlock.getRecordDescriptor().createDataBlock(pointSrcBounds.copyToOrigin());
        pointDstBounds  =ptDataBlock.getBounds();
        
      }
      else ptDataBlock =  cb.getPointDataBlock();
      ptBlock.subblock(ptDataBlock, pointDstBounds,pointSrcBounds,spec );
      cb.setPointDataBlock(ptDataBlock);
      
    }
    
    
    catch (ClassCastException e)  {new IllegalArgumentError(1,"Non-CellBlock"+
                                                            " passed to CellDataSource.subblock().");}
  }
  
  
  /**
   * Create a new DataBlock containing a subset of this CellBlock.
   * Keep the same type as the original CellBlock.
   *
   * <P><em>NOT always IMPLEMENTED (returns NULL)...</em></P>
   *
   * <P>WARNING: This method is UNSAFE, irrespective of the IndexSpaceID.
   * See CellBlock.subblock for correct operation semantics.</P>
   *
   *
   * @param rs defines the shape (record descriptor) of the result.
   * @param db bounds (extent) of the subblock in the CellBlock
   * @return copy of CellBlock within the specified extent; this subblock's record
   *         descriptor is defined as rs. The default data format is same as the original CellBlock
   */
  
  public DataBlock subblock(RecordSpec rs, ISBounds db) {
    // This builds the same result as subblock(ISBounds), using this block's record descriptor.
    if (ptBlock == null)  {
      return null;
    }
    
    ISBounds bd = db.copyIncreasedBy(1);
    if (!ptBlock.getBounds().contains(bd)) {
      new IllegalArgumentError(1, "The value of the bounds is invalid.");
      return null;
    }
    DataBlock ptblock =  ptBlock.getRecordDescriptor().createDataBlock(bd.copyToOrigin());
    ISBounds bd2 = ptblock.getBounds();
    
    ptBlock.subblock(ptblock, bd2, bd);
    
    URCellBlock ublock =  new URCellBlock(db, recordDesc);
    ublock.setPointDataBlock(ptblock);
    return ublock;
    
  }
  /**
   * Copy a datum from this CellDataSource to a Datum.
   * @param dtm Datum to receive data (implementation dependent)
   * @param did datum location in lattice.
   */
  public void datum(Datum dtm, IndexSpaceID did) {}
  
  /**
   * Copy a datum from this CellDataSource to a Datum.
   * @param dtm Datum to receive data (implementation dependent)
   * @param did datum location in lattice.
   * @param mp the map of the field's ID
   */
  public void datum(Datum dtm, IndexSpaceID did,FieldIDMapper mp) {}
  
  /**
   * Copy a datum from this CellDataSource to a Datum.
   * @param dtm Datum to receive data (implementation dependent)
   * @param did datum location in lattice.
   * @param recSpec the recSpec that is order to require the portion of the data plots;
   */
  public void datum(Datum dtm, IndexSpaceID did, RecordSpec recSpec) {}
  
  
  /**
   * Get the points' DataBlock.
   */
  
  public DataBlock getPointDataBlock() {
    return ptBlock;
  }
  
  /**
   * Get a certain cell.
   */
  public Cell getCell(IntegerIndexSpaceID position) {
    // The cell at position covers that single lattice point grown by 1, which gives its vertices.
    // For example, 4 vertices in 2-D or 8 in 3-D. ptBlock must be set. position is cloned so the
    // caller may reuse it.
    ISBounds  baseB =  new ISBounds((IntegerIndexSpaceID)position.clone(), (IntegerIndexSpaceID)position.clone()  );
    baseB  = baseB.copyIncreasedBy(1);
    // ptBlock may start elsewhere than the cells (subblock makes it origin-based), so the point
    // box is moved from cell coordinates into ptBlock coordinates.
    baseB.makeRelativeTo(bounds.getLower()).move(ptBlock.getBounds().getLower());
    ARRSCellID cellid = new ARRSCellID ((IntegerIndexSpaceID)position.clone() );
    DataBlock pblock =  ptBlock.getRecordDescriptor().createDataBlock(baseB.copyToOrigin());
    ISBounds baseB2 = pblock.getBounds();
    ptBlock.subblock(pblock, baseB2, baseB);
    
    // Both arrays hold one entry per vertex, filled in ISIterator order over the origin-based
    // copy.
    Datum[] data = new Datum[baseB2.volume()];
    Point[] point  = new Point[baseB2.volume()];
    ISIterator iter = new ISIterator(baseB2);
    int i = 0;
    
    for ( iter.init(); iter.valid(); iter.next() )  {
      data[i] = pblock.datum(iter);
      point[i] =  new Point(data[i]);
      i++;
    }
    // The cell is given the vertex bounds in ptBlock coordinates, while its data came from the
    // origin-based copy.
    ARRSCell arcell =  new ARRSCell(cellid, baseB);
    arcell.setCellData(data);
    arcell.setCellVertices(point);
    return  arcell;
  }
  
  
  /**
   * Create a UR-CellBlock of points data .
   *
   * @param b the bounds. The dimensionality of <TT>b</TT> must
   *           match the dimensionality of the URCellBlock.
   * @param cellRes the cell bounds of this point block.
   * @return a new URCellBlock that contains the specified point block.
   */
  public DataBlock urCellBlock(ISBounds b, ISBounds cellRes) {
    // The new block's bounds are cellRes, not b.
    DataBlock newCB = new URCellBlock(cellRes, recordDesc);
    urCellBlock(newCB, b, cellRes);
    return newCB;
  }
  
  /**
   * Fill a UR-CellBlock with points data .
   *
   * @param ublock the URCellBlock that receives the point block.
   * @param b the bounds. The dimensionality of <TT>b</TT> must
   *           match the dimensionality of the URCellBlock.
   * @param cellRes the cell bounds of this point block.
   */
  
  public void urCellBlock(DataBlock ublock, ISBounds b, ISBounds cellRes) {
    DSApproximator approx = new DSApproximator();
    // If the requested resolution equals this block's, the cells in b are copied directly.
    // Otherwise the points are resampled.
    if (cellRes.equals(bounds)) {
      subblock(ublock, ublock.getBounds(), b);
    }
    else  {
      ISBounds pbounds  =  cellRes.copyIncreasedBy(1);
      ISBounds pbounds2  =  ptBlock.getBounds();
      
      // The mapper relates vertex coordinates at resolution cellRes to the coordinates of the
      // stored point block.
      ISIDMapper ptIDMap = new ISIDMapper(pbounds,pbounds2);
      pbounds  = b.copyIncreasedBy(1);
      // This is the region of stored points that covers b's vertices.
      pbounds2  =  ptIDMap.toComposite(pbounds);
      DataBlock pblock2 = recordDesc.createDataBlock(pbounds2.copyToOrigin());
      ptBlock.subblock(pblock2, pblock2.getBounds(), pbounds2);
      // pbounds is moved to the origin so that the approximation target shares the origin-based
      // layout of pblock2. ublock must be a URCellBlock for the cast below.
      pbounds.moveToOrigin();
      DataBlock pblock = (DataBlock)(approx.approximate(pblock2, pbounds));
      ((URCellBlock)(ublock)).setPointDataBlock(pblock);
    }
  }
}
