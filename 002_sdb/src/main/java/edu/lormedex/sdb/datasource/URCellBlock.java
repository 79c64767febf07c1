/*
 * Represents a rectangular block of cells whose samples live in a separate point DataBlock
 * covering the cell bounds grown by copyIncreasedBy(1). Each subblock variant grows the requested
 * cell bounds the same way, copies that point region into a new or existing point block and
 * attaches it to a URCellBlock. getCell gathers the points around one cell into an ARRSCell.
 * urCellBlock resamples the points through DSApproximator when a different cell resolution is
 * asked for. setDimResolution also replaces the block's bounds.
 */
package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.Globals;
import edu.lormedex.sdb.common.IllegalArgumentError;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.common.RecordSpec;
import edu.lormedex.sdb.lattice.Point;

public class URCellBlock extends RectCellBlock implements CellIndexable 
{
	private DimResolution resolution;
	/**
	 * When this is null, the subblock methods return early. getCell, toString and the resampling
	 * branch of urCellBlock use it directly.
	 */
	private DataBlock ptBlock;
    	private int []path;

	public URCellBlock() {
		super();
		resolution = null;
		ptBlock = null;
		path = null;
	}

	public URCellBlock(ISBounds isb, AxisOrdering ordering, RecordDescriptor recordDesc) {
		super(isb, ordering, recordDesc);
		resolution = null;
		ptBlock = null;
		path = null;
	}

	public URCellBlock(ISBounds isb, RecordDescriptor recordDesc) {
		super(isb, recordDesc);
		resolution = null;
		ptBlock = null;
		path = null;
	}

        /**
         * Shares b's point block, resolution and path array instead of copying them. b must be a
         * URCellBlock, or the cast throws ClassCastException.
         */
        public URCellBlock(DataBlock b) {
		super(b.getBounds(), b.getRecordDescriptor());
                ptBlock = ((URCellBlock)b).getPointDataBlock();
                resolution = ((URCellBlock)b).getDimResolution();
                path = ((URCellBlock)b).getPath();
        }

	/**
	 * resolution must be non-null, because its cell-block bounds replace this block's bounds.
	 */
	public void setDimResolution(DimResolution resolution) {
		this.resolution = resolution;
		bounds = this.resolution.getCellBlockBounds();
	}

        public void setPath(int[] path) {
                if ( path == null ) {
                        this.path = null;
                } else {
                        this.path = (int[])((int[])path).clone();
                }
        }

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
	 * Falls back to a copy of the point block's bounds when no resolution is set, so at least one
	 * of the two must be present.
	 */
	public ISBounds getBaseBounds() {
		if ( resolution != null ) {
			return resolution.getBaseBounds().copy();
		} else {
			return ptBlock.copyBounds();
		}
	}

	public String toString() {
		return toString("");
	}

	public String toString(String indent) {
		String indent2 = indent + Globals.toStringIndent;
		StringBuffer result = new StringBuffer(indent + "{ URCellBlock:\n");

		result.append(indent2 + "Bounds: ");
		result.append(bounds.toString() + "\n");

		result.append(indent2 + "Point bounds: ");
		result.append(ptBlock.getBounds().toString() + "\n");
		if ( resolution != null ) {
			result.append(resolution.toString(indent2) + "\n");
		}

		// The last element is appended after the loop without a trailing comma, so a non-null path
		// needs at least one element.
		if ( path != null ) {
			result.append(indent2 + "Path is:     <PATH (");
			for (int i=0; i<path.length-1; i++) {
				result.append(path[i] + ", ");
			}
			result.append(path[path.length-1] + ")>\n");
		}

		result.append(indent + "}");
		return new String(result);
	}

	public Datum datum(IndexSpaceID did) {
		return null;
	}

	public void datum(Datum d, int [] coordArray) {

	}

	public void datum(Datum d, IndexSpaceID did) { }
	public void datum(Datum d, IndexSpaceID did, FieldIDMapper mapper) { }
	public void datum(Datum d, IndexSpaceID did, RecordSpec recSpec) { }

	public Datum datum(IndexSpaceID did, RecordSpec spec) {
		return null;
	}

	public void setDatum(IndexSpaceID isid, Datum d) { }

	/**
	 * Returns null when there is no point block or when the grown bounds fall outside it.
	 * Otherwise the result has cell bounds db and an origin-based copy of the points, but no
	 * resolution or path.
	 */
	public DataBlock subblock(ISBounds db) {
		if ( ptBlock == null ) {
			return null;
		}
		
		ISBounds bd = db.copyIncreasedBy(1);

		if ( !ptBlock.getBounds().contains(bd) ) {
                        new IllegalArgumentError(
                            1, "The value of the bounds is invalid.");
			return null;
		}
			
		DataBlock ptblock = ptBlock.getRecordDescriptor().createDataBlock(bd.copyToOrigin());
		ISBounds bd2 = ptblock.getBounds();
		ptBlock.subblock(ptblock, bd2, bd);
		URCellBlock ublock = new URCellBlock(db, recordDesc);
         ublock.setPointDataBlock(ptblock);

		return ublock;
	}

	/**
	 * When theBlock has no point block, a new origin-based one sized to the source points is
	 * created, and its own bounds take the place of the grown dstBounds. Otherwise the points are
	 * written at the grown dstBounds of the existing block. If theBlock is not a URCellBlock, the
	 * cast fails with a ClassCastException that is caught, and nothing is copied.
	 */
	public void subblock(DataBlock theBlock, ISBounds dstBounds, 
					  ISBounds srcBounds) {

		if ( ptBlock == null ) {
			return;
		}

		ISBounds pointSrcBounds = srcBounds.copyIncreasedBy(1);
		ISBounds pointDstBounds = dstBounds.copyIncreasedBy(1);
		DataBlock ptDataBlock;
		try {
			URCellBlock cb = (URCellBlock)theBlock;
			if ( ((URCellBlock)cb).getPointDataBlock() == null ) {
				ptDataBlock = ptBlock.getRecordDescriptor().createDataBlock
								(pointSrcBounds.copyToOrigin());
				pointDstBounds = ptDataBlock.getBounds();
			} else {
				ptDataBlock = ((URCellBlock)cb).getPointDataBlock();
			}
			ptBlock.subblock(ptDataBlock, pointDstBounds, pointSrcBounds);
			((URCellBlock)cb).setPointDataBlock(ptDataBlock);
		} catch (ClassCastException e) {
            new IllegalArgumentError(1, "Non-CellBlock passed to " +
				"CellDataSource.subblock().");
		}
	}

        /**
         * Same steps as the three-argument form, with mp passed on to the point copy.
         */
        public void subblock(DataBlock theBlock, ISBounds dstBounds, 
					  ISBounds srcBounds, FieldIDMapper mp) {

		if ( ptBlock == null ) {
			return;
		}

		ISBounds pointSrcBounds = srcBounds.copyIncreasedBy(1);
		ISBounds pointDstBounds = dstBounds.copyIncreasedBy(1);
		DataBlock ptDataBlock;
		try {
			URCellBlock cb = (URCellBlock)theBlock;
			if ( ((URCellBlock)cb).getPointDataBlock() == null ) {
				ptDataBlock = ptBlock.getRecordDescriptor().createDataBlock
								(pointSrcBounds.copyToOrigin());
				pointDstBounds = ptDataBlock.getBounds();
			} else {
				ptDataBlock = ((URCellBlock)cb).getPointDataBlock();
			}
			ptBlock.subblock(ptDataBlock, pointDstBounds, pointSrcBounds, mp);
			((URCellBlock)cb).setPointDataBlock(ptDataBlock);
		} catch (ClassCastException e) {
            new IllegalArgumentError(1, "Non-CellBlock passed to " +
				"CellDataSource.subblock().");
		}
	}

        /**
         * Same steps as the three-argument form, with spec passed on to the point copy.
         */
        public void subblock(DataBlock theBlock, ISBounds dstBounds, 
					  ISBounds srcBounds, RecordSpec spec) {

		if ( ptBlock == null ) {
			return;
		}

		ISBounds pointSrcBounds = srcBounds.copyIncreasedBy(1);
		ISBounds pointDstBounds = dstBounds.copyIncreasedBy(1);
		DataBlock ptDataBlock;
		try {
			URCellBlock cb = (URCellBlock)theBlock;
			if ( ((URCellBlock)cb).getPointDataBlock() == null ) {
				ptDataBlock = ptBlock.getRecordDescriptor().createDataBlock
								(pointSrcBounds.copyToOrigin());
				pointDstBounds = ptDataBlock.getBounds();
			} else {
				ptDataBlock = ((URCellBlock)cb).getPointDataBlock();
			}
			ptBlock.subblock(ptDataBlock, pointDstBounds, pointSrcBounds, spec);
			((URCellBlock)cb).setPointDataBlock(ptDataBlock);
		} catch (ClassCastException e) {
            new IllegalArgumentError(1, "Non-CellBlock passed to " +
				"CellDataSource.subblock().");
		}
	}

	public DataBlock subblock(RecordSpec rs, ISBounds db) {
		if ( ptBlock == null ) {
			return null;
		}
		
		ISBounds bd = db.copyIncreasedBy(1);

		if ( !ptBlock.getBounds().contains(bd) ) {
                        new IllegalArgumentError(
                            1, "The value of the bounds is invalid.");
			return null;
		}
			
		DataBlock ptblock = ptBlock.getRecordDescriptor().createDataBlock(bd.copyToOrigin());
		ISBounds bd2 = ptblock.getBounds();
		ptBlock.subblock(ptblock, bd2, bd);
		URCellBlock ublock = new URCellBlock(db, recordDesc);
         ublock.setPointDataBlock(ptblock);

		return ublock;
	}

	public DataBlock getPointDataBlock() {
		return ptBlock;
	}

	/**
	 * Copies the points around position, taken as its one-point bounds grown by one, into an
	 * origin-based block. Data and vertices are filled in ISIterator order, so both arrays have
	 * the copy's volume. The cell keeps the grown bounds in the original coordinates, and its id
	 * holds a clone of position.
	 */
	public Cell getCell(IntegerIndexSpaceID position) {
		ISBounds baseB = new ISBounds((IntegerIndexSpaceID)position.clone(),
										(IntegerIndexSpaceID)position.clone() );

		baseB = baseB.copyIncreasedBy(1); 
		ARRSCellID cellid = new ARRSCellID((IntegerIndexSpaceID)position.clone());
		DataBlock pblock = ptBlock.getRecordDescriptor().createDataBlock(baseB.copyToOrigin());
		ISBounds baseB2 = pblock.getBounds();
		ptBlock.subblock(pblock,  baseB2, baseB);

		Datum[] data = new Datum[baseB2.volume()];
		Point[] point = new Point[baseB2.volume()];
		ISIterator iter = new ISIterator(baseB2);
		iter.init();
		int i=0;

		while( iter.valid() ) {
			data[i] = pblock.datum(iter);
			point[i] = new Point(data[i]);
			i++;
			iter.next();
		}

		
		ARRSCell arcell = new ARRSCell(cellid, baseB);
		arcell.setCellData(data);
		arcell.setCellVertices(point);
	
		return arcell;
	}

	public DataBlock urCellBlock(ISBounds srcBounds, ISBounds cellRes) {

        DataBlock newCB = new URCellBlock(cellRes, recordDesc);
		urCellBlock(newCB, srcBounds, cellRes);

		return newCB;
	}

	/**
	 * If cellRes equals this block's bounds, the points are copied unchanged. Otherwise the grown
	 * cellRes and the actual point bounds build an ISIDMapper. srcBounds' points are mapped into
	 * this block's point coordinates and copied to an origin-based block, and DSApproximator
	 * resamples them to srcBounds' grown extent moved to the origin. In that branch ublock must be
	 * a URCellBlock.
	 */
	public void urCellBlock(DataBlock ublock, ISBounds srcBounds, ISBounds cellRes) {
		DSApproximator approx = new DSApproximator();
		
		if ( cellRes.equals(this.bounds)) {
               subblock(ublock, ublock.getBounds(), srcBounds);
		} else { // get point subblock of this cellblock that covers srcBounds
			ISBounds pbounds = cellRes.copyIncreasedBy(1);
			ISBounds pbounds2 = ptBlock.getBounds();

                     ISIDMapper ptIDMap = new ISIDMapper(pbounds, pbounds2);


			pbounds = srcBounds.copyIncreasedBy(1);
			pbounds2 = ptIDMap.toComposite(pbounds);

                     DataBlock pblock2 = recordDesc.createDataBlock(pbounds2.copyToOrigin() );

                     ptBlock.subblock(pblock2, pblock2.getBounds(), pbounds2);
			pbounds.moveToOrigin();
			DataBlock pblock = (DataBlock)approx.approximate(pblock2, pbounds);

			((URCellBlock)ublock).setPointDataBlock(pblock);
		}
	}

}
