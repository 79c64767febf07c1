/*
 * Presents another block through a VRIndexable. Bounds and record descriptor come from that block,
 * and reads, subblock copies and incr/decr go to the indexable. setDatum instead maps the index
 * into component coordinates with the indexable's mapper and writes into the indexable's source,
 * which must be a CompositeBlock.
 */
package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.RecordSpec;

public class VRDataBlock extends DataBlock {
	
        protected VRIndexable vrIndexable;

	public VRDataBlock(DataBlock theBlock) {
		super(theBlock.getBounds(), theBlock.getRecordDescriptor());
		vrIndexable = new VRIndexable(theBlock);
	}

    	/**
    	 * Wraps the coordinates in an IntegerIndexSpaceID so the ID-based read can serve them.
    	 */
    	public void datum(Datum dtm, int[] coordArray) {
		IntegerIndexSpaceID did = new IntegerIndexSpaceID(coordArray);
		vrIndexable.datum(dtm,did);
	}

	public Datum datum(IndexSpaceID did) {
		return vrIndexable.datum(did);
	}

	public Datum datum(IndexSpaceID did, RecordSpec spec) {
		return vrIndexable.datum(did, spec);
	}

	public void datum(Datum dtm, IndexSpaceID did) {
		vrIndexable.datum(dtm, did);
	}

	public void datum(Datum dtm, IndexSpaceID did, FieldIDMapper mp) {
		vrIndexable.datum(dtm, did, mp);
	}

	public void datum(Datum dtm, IndexSpaceID did, RecordSpec recSpec) {
		vrIndexable.datum(dtm, did, recSpec);
	}

	public void setDatum(IndexSpaceID id, Datum d) {
    	// If the source is not a CompositeBlock, the cast throws ClassCastException and nothing is
    	// written.
    	IndexSpaceID isid = vrIndexable.getMapper().toComponent(id);
		((CompositeBlock)vrIndexable.getSource()).setDatum(isid, d);
	}

    	public DataBlock subblock( ISBounds bounds ) {
		return vrIndexable.subblock(bounds);
	}

    	public DataBlock subblock( RecordSpec rs, ISBounds isb ) {
        	return vrIndexable.subblock(isb, rs);
    	}

        /**
         * Both argument orders end in the same vrIndexable.subblock(isb, rs) call.
         */
        public DataBlock subblock( ISBounds isb, RecordSpec rs ) {
                return vrIndexable.subblock(isb, rs);
        }

	public void subblock(DataBlock theBlock, ISBounds dstBounds, 
				  ISBounds srcBounds) {
 		vrIndexable.subblock(theBlock, dstBounds, srcBounds);
	}

        public void subblock(DataBlock theBlock, ISBounds dstBounds, 
                             ISBounds srcBounds, FieldIDMapper mp) {
                vrIndexable.subblock(theBlock, dstBounds, srcBounds, mp);
        }

        public void subblock(DataBlock theBlock, ISBounds dstBounds, 
                             ISBounds srcBounds, RecordSpec spec) {
                vrIndexable.subblock(theBlock, dstBounds, srcBounds, spec);
        }

	public int size() {
		return 0;
	}

    public boolean incr() {
        return vrIndexable.incr();
    }

    public boolean decr() {
        return vrIndexable.decr();
    }
	
    /**
     * Returns the indexable's source cast to DataBlock; a source of any other type makes the cast
     * throw ClassCastException.
     */
    public DataBlock getDataSource() {
        return (DataBlock)(vrIndexable.getSourceIndexable());
    }
}
