package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.Globals;
import edu.lormedex.sdb.common.IllegalArgumentError;
import edu.lormedex.sdb.common.RecordSpec;
import edu.lormedex.sdb.lattice.Point;

/**
 * Cell view of a point DataSource. Cell i on each axis spans points i and i+1.
 */
public class RegCellDataSource extends CellDataSource 
  implements CellIndexable {
    /**
       The DataSource containing point field information.
    */
    private DataSource ptDS;
    
    /**
       A record indicating the resolution of this DS element within a DSMToc.
    */
    private DimResolution resolution;
    /**
       The path associated with this DS within a DSM, if any.
    */
    private int[] path;




    public RegCellDataSource(DataSource ds) {
      super(ds);
    ptDS = ds;
    // Cells per axis are one fewer than points, e.g. points 0..4 give cells 0..3.
    bounds = ptDS.getBounds().copyReducedBy(1);

    resolution = null;
    path = null;

  }
 // DataSource methods
    public void activate() {
    ptDS.activate();
    }

    /**
       @return the point DS
     */
    public DataSource getPointDS() {
	return ptDS;
    }

    /**
       Sets the resolution record (used with multi-layered indices).

       @param r The DimResolution record
    */
    public void setDimResolution(DimResolution r) {
	resolution = r;
    }

    /**
       Sets the path array (used with multi-layered indices).

       @param p A path array (an array of integers indicating which toc entries
	to follow)
    */
    public void setPath(int[] p) {
	// Cloned, so later changes to the caller's array do not affect this source. getPath returns
	// the stored array itself.
	path=(int[])p.clone();
    }

    /**
       Return the path associated with this CellDataSource within a DSM
	structure.

       @return An integer array representing a path through a tree of toc 
	structures.
    */
    public int[] getPath() {
	return path;
    }

    /**
       Return the DimResolution record associated with this DataSource.

       @return A DimResolution object.
    */
    public DimResolution getDimResolution() {
	return resolution;
    }
  /* CellIndexable interface methods */
  /**
     Return an array of IndexSpaceIDs representing the corners of the cell 
     identified by <code>cellISID</code> within the CellIndexable 
     DataSource. The size of the
     returned array is 2^n where n is the dimension of the CellIndexable DataSource.
     <br><br>
     NOTE: this interface declares the index space of the cells to be the same as the
     index space of the points (with one less dimension.)  Thus, the corners of a cell
     may be returned in indices which are not contained in the ISBounds of the CellIndexable.
     e.g. the last cell of a CI with ISBounds of [0, 4, 0, 4, 4] will have the IS ID form
     [3, 3, 3, 3, 3] and its corners will be [3, 3, 3, 3, 3], [3, 3, 3, 3, 4], [3, 3, 3, 4, 3],
     [3, 3, 3, 4, 4], [3, 3, 4, 3, 3], [3, 3, 4, 3, 4], [3, 3, 4, 4, 3], [3, 3, 4, 4, 4], not
     forming a Cartesian product of indices contained in the ISBounds.  To obtain only those
     corners which ARE contained in the ISBounds, truncate the returned IndexSpaceID arrays
     to the appropriate index using the ISBounds.

     @param cellISID The IndexSpaceID of the cell to be calculated.
     @return An IndexSpaceID array.
  */
  public IndexSpaceID[] getCorners(IndexSpaceID cellISID){
		//make sure you don't go past end
		if(!validID(cellISID)){
			// An invalid ID is reported to the caller as an IllegalArgumentException.
			new IllegalArgumentError(0, 
				"cellISID argument has the wrong value.");
			throw new IllegalArgumentException("cellISID argument has the wrong value.");
		}		
		ISBounds bound = getPointBounds(cellISID);	
		// 2^d slots, e.g. 8 for three dimensions.
		IndexSpaceID[] corners = new IndexSpaceID [1 << dim()];
		ISIterator iter = new ISIterator(bound);
		int i = 0, num = 0;
		// iterating through every point in cell
		for(iter.init(); iter.valid(); iter.next()){
			IndexSpaceID tempID = iter.copyID();
			//if this point is a corner point, then add it.
			if(cornerPointCheck(tempID, bound)){
				corners[i] = tempID;

				i++;
			}
			num++;
		}
		return corners;
  }
  /**
   * The dimension must match, and each coordinate must lie inside the cell bounds, inclusive at
   * both ends.
   */
  private boolean validID(IndexSpaceID id) {
    int d = bounds.dim();
    IndexSpaceID low = bounds.copyLower();
    IndexSpaceID up = bounds.copyUpper();
    
    if ( d != id.dim() ) {
      return false;
    }
    for ( int i=0; i<d; i++ ) {
      if ((low.getCoord(i) > id.getCoord(i) )
	  ||  (up.getCoord(i)<id.getCoord(i)))
	{
	  return false;
	}
    }
    
    return true;
  }

  /**
   * True only when every coordinate sits on the lower or upper face of b.
   */
  private boolean cornerPointCheck(IndexSpaceID id, ISBounds b)
  {
	IndexSpaceID low = b.copyLower();
	IndexSpaceID up = b.copyUpper();

	for (int i=0; i<id.dim(); i++) {
		if(!(id.getCoord(i) == low.getCoord(i)
			|| id.getCoord(i) == up.getCoord(i)))
			return false;
	}
	return true;
  }
  /**
   * Point box of a cell: lower corner is the cell ID, upper corner is ID+1 on every axis. E.g.
   * cell [3,3] gives points [3,3]..[4,4].
   */
  private ISBounds getPointBounds(IndexSpaceID cellISID){
	if(!validID(cellISID)){
			new IllegalArgumentError(0, 
				"cellISID argument has the wrong value.");
			throw new IllegalArgumentException("cellISID argument has the wrong value.");
	}		

	IndexSpaceID low = cellISID;	
	int d = cellISID.dim();
	int[] axes = new int [d];
	for (int i=0; i<d; i++) {
		axes[i] = cellISID.getCoord(i) + 1;
      	}
	IndexSpaceID up = new IntegerIndexSpaceID(axes);

	ISBounds bound = new ISBounds(low, up);
	return bound;

   }
  /**
     Return an array of Datums representing the <code>Datums</code> of
     the corners corresponding to the cell indicated by
     <code>cellISID</code>.  The size of the returned array is 2^n
     where n is the dimension of the CellIndexable DS.

     @param cellISID The IndexSpaceID of the cell to be calculated.
     @return A Datum array.
  */
  public Datum[] getCornerDatums(IndexSpaceID cellISID) {
    int dim = cellISID.dim();
    if(!validID(cellISID)){
			new IllegalArgumentError(0, 
				"cellISID argument has the wrong value.");
			throw new IllegalArgumentException("cellISID argument has the wrong value.");
    }		

    // Datums follow the same order as getCorners.
    Datum[] datums = new Datum[1 << dim];
    IndexSpaceID[] index = getCorners(cellISID);

    for (int i=0; i < index.length; i++) {
      datums[i] = ptDS.datum(index[i]);

    }
    return datums;
  }

    /**
       Return a DataBlock representing the data in/comprising
       the cell indicated by <code>cellISID</code>.

       @param cellISID The IndexSpaceID of the cell to be calculated.
       @return A DataBlock containing the fields of the cell.
    */
    public DataBlock getCellData(IndexSpaceID cellISID) {
	    
	if(!validID(cellISID)){
			new IllegalArgumentError(0, 
				"cellISID argument has the wrong value.");
		throw new IllegalArgumentException("cellISID argument has the wrong value.");
	}	
	ISBounds bound = getPointBounds(cellISID);
	return ptDS.subblock(bound);
    }

    /**
       Returns the cell in the data source specified by <code>cellISID</code>.
       This will be either a <code>RectilinearCell</code> or a
       <code>NonRectMesh</code>.

       @param cellISID   The ID of the cell index space for the requested cell.
       @returns A Cell object comprising the geometry and fields of the cell.
    */
    public Cell getCell(IndexSpaceID cellISID) {
	  
		// Unlike the other lookups, an invalid ID here returns null instead of throwing.
		if(!validID(cellISID)){
				new IllegalArgumentError(0, 
				"cellISID argument has the wrong value.");
				return null;
			}	

          ARRSCellID cellid = new ARRSCellID(cellISID);
	  ISBounds bd = getPointBounds(cellISID);
	  ARRSCell cell = new ARRSCell(cellid, bd.dim());
	  cell.setBaseBounds(bd);
	

	  Datum[] corners = getCornerDatums(cellISID);
	  cell.setCellData(corners);
	  
	  Point[] points = new Point[corners.length];
	  for(int i=0; i<corners.length; i++){
	    points[i]=new Point(corners[i]);
	  }
	  cell.setCellVertices(points);

	  return cell;
    }

    public void deactivate() {
	ptDS.deactivate();
    }

  

    /* Methods required by DataBlock */
    public Datum datum(IndexSpaceID did) {
	// Per-point access is not offered on the cell view; these return null or do nothing.
	return null;
    }
    public Datum datum(IndexSpaceID did, RecordSpec spec) {
	return null;
    }

  /* Methods required by DataSource */
  public void datum(Datum dtm, IndexSpaceID did) { }
  public void datum(Datum dtm, IndexSpaceID did, FieldIDMapper mp) { }
  public void datum(Datum dtm, IndexSpaceID did, RecordSpec recSpec) { }
  public DataBlock subblock(ISBounds db) {
    if (ptDS == null)
      return null;

    // Cell bounds grown by one give the point bounds. These must lie inside ptDS, otherwise null
    // is returned.
    ISBounds bd = db.copyIncreasedBy(1);
    if ( !ptDS.getBounds().contains( bd ) ) {
      new IllegalArgumentError(1,
			       "The value of the bounds is invalid.");
      return null;
    }
    // The point block is placed at the origin. The returned cell block keeps the caller's cell
    // bounds.
    DataBlock ptblock =
	      ptDS.getRecordDescriptor().createDataBlock(bd.copyToOrigin());
    ISBounds bd2 = ptblock.getBounds();
    ptDS.subblock( ptblock, bd2, bd );
    URCellBlock ublock = new URCellBlock(db, recordDesc);
    ublock.setPointDataBlock(ptblock);
    return ublock;
  }
  public void subblock(DataBlock theBlock, ISBounds dstBounds, ISBounds srcBounds) {
      
    if (ptDS == null) 
      return;
    // Both bounds are converted from cells to points before copying.
    ISBounds pointSrcBounds = srcBounds.copyIncreasedBy(1);
    ISBounds pointDstBounds = dstBounds.copyIncreasedBy(1);

    try {
      URCellBlock cb =(URCellBlock) theBlock;
      DataBlock ptDataBlock;
      // With no point block yet, a new one is made at the origin and filled over its whole extent,
      // so dstBounds is not used.
      if (cb.getPointDataBlock() == null) {
	ptDataBlock = 
	  ptDS.getRecordDescriptor().createDataBlock(pointSrcBounds.copyToOrigin());
	pointDstBounds = ptDataBlock.getBounds();
      } else {
	ptDataBlock = cb.getPointDataBlock();
      }

      ptDS.subblock(ptDataBlock, pointDstBounds, pointSrcBounds);
      cb.setPointDataBlock(ptDataBlock);
    } catch (ClassCastException ce) {
      new IllegalArgumentError(1,
			       "Non-CellBlock passed to CellDataSource.subblock().");
    }
  }
  public void subblock(DataBlock theBlock, ISBounds dstBounds, 
		       ISBounds srcBounds, FieldIDMapper mp) {
    if (ptDS == null) 
      return;

    // Same as the three-argument form, with fields selected through mp.
    ISBounds pointSrcBounds = srcBounds.copyIncreasedBy(1);
    ISBounds pointDstBounds = dstBounds.copyIncreasedBy(1);
    try {
      URCellBlock cb =(URCellBlock) theBlock;
      DataBlock ptDataBlock;
      if (cb.getPointDataBlock() == null)  {
	ptDataBlock = 
	  ptDS.getRecordDescriptor().createDataBlock(pointSrcBounds.copyToOrigin());
	pointDstBounds = ptDataBlock.getBounds();
      } else {
	ptDataBlock = cb.getPointDataBlock();
      }
      ptDS.subblock(ptDataBlock, pointDstBounds, pointSrcBounds, mp);
      cb.setPointDataBlock(ptDataBlock);
    } catch (ClassCastException ce) {
      new IllegalArgumentError(1,
			       "Non-CellBlock passed to CellDataSource.subblock().");
    }
    
  }
  public void subblock(DataBlock theBlock, ISBounds dstBounds, ISBounds srcBounds,
		       RecordSpec rs) {
    if (ptDS == null) 
      return;

    // Same as the three-argument form, with fields selected through rs.
    ISBounds pointSrcBounds = srcBounds.copyIncreasedBy(1);
    ISBounds pointDstBounds = dstBounds.copyIncreasedBy(1);
    try {
      URCellBlock cb =(URCellBlock) theBlock;
      DataBlock ptDataBlock;
      if (cb.getPointDataBlock() == null)  {
	ptDataBlock = 
	  ptDS.getRecordDescriptor().createDataBlock(pointSrcBounds.copyToOrigin());
	pointDstBounds = ptDataBlock.getBounds();
      } else {
	ptDataBlock = cb.getPointDataBlock();
      }
      ptDS.subblock(ptDataBlock, pointDstBounds, pointSrcBounds, rs);
      cb.setPointDataBlock(ptDataBlock);
    } catch (ClassCastException ce) {
      new IllegalArgumentError(1,
			       "Non-CellBlock passed to CellDataSource.subblock().");
    }
  }

    /**
       Take a set of fields of the UR DataSource and create a block of
       point centered data given a set of bounds for the
       <code>ptDS</code>.
       
       @param ublock The URBlock to build.
       @param b The bounds of the point fields.
       @param res The <b>cell</b> resolution ratio. 
    */
    public void urCellBlock( DataBlock ublock, ISBounds b, ISBounds res){
	DSApproximator approx
	    = new DSApproximator();
	// At full resolution this is a direct copy.
	if (res.equals(this.bounds)){
	  subblock(ublock, ublock.getBounds(), b);
	}else{
		// Otherwise, points of the requested resolution are mapped onto ptDS. b's point box is
		// translated into ptDS indices and read, then approximated down to b's extent at the
		// origin.
		ISBounds pbounds =  res.copyIncreasedBy(1);
		ISIDMapper map = new ISIDMapper(pbounds, ptDS.getBounds());	
		pbounds = b.copyIncreasedBy(1);
		ISBounds pbounds2 =  map.toComposite(pbounds);
		DataBlock pblock2 = recordDesc.createDataBlock(pbounds2.copyToOrigin());
			ptDS.subblock( pblock2, pblock2.getBounds(), pbounds2 );
		pbounds.moveToOrigin();
	DataBlock pblock = (DataBlock)approx.approximate( pblock2, pbounds );
        ((URCellBlock)ublock).setPointDataBlock( pblock );
	}
    }




  /* DataSource methods */


  DataBlock createBlock(ISBounds bounds) {
    // Cell blocks share this source's record descriptor, or a subset selected by fid or rs.
    URCellBlock cblock =  new URCellBlock(bounds, recordDesc);
    return cblock;
  }

  DataBlock createBlock(ISBounds bounds, FieldIDMapper fid) {
    return new URCellBlock(bounds, recordDesc.create(fid));
  }
  DataBlock createBlock(ISBounds bounds, RecordSpec rs) {
    return new URCellBlock(bounds, recordDesc.create(rs));
  }

  public String toString() {
    return toString("");
  }
  public String toString(String indent) {
    String indent2 = indent + Globals.toStringIndent;
    StringBuffer result =
      new StringBuffer(indent+"{ RegCellDataSource:\n");
    result.append(indent2+ "Bounds: ");
    result.append(bounds.toString()+"\n");
    result.append(indent2+ "Point bounds: ");
    result.append(ptDS.getBounds().toString()+"\n");
    if (resolution!=null) result.append(resolution.toString(indent2)+"\n");
    if (path!=null && path.length>0) {
      result.append(indent2+"Path is:     <PATH (");
      for( int i=0; i<path.length-1; i++ ) {
	result.append(path[i]+", ");
      }
      result.append(path[path.length-1]+")>\n");
    }
    result.append(indent+"}");
    return new String(result);
  }

  
}
