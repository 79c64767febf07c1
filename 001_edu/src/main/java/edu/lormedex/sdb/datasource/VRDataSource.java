/*
 * Presents another DataSource at a variable resolution by passing every read and copy to a
 * VRIndexable built over it, which maps each point through its current mapper to a source point.
 * incr doubles the view's extent on each axis, turning upper bound u into 2u+1, so 0..3 becomes
 * 0..7. decr reverses this with (u-1)/2 and refuses once the view is a single point. Activation
 * and deactivation go straight to the source.
 */
package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.RecordSpec;

public class VRDataSource extends DataSource {
	
	protected VRIndexable vrIndexable;

	public VRDataSource(String dsname, DataSource theSource) { 
		super (dsname, theSource.getRecordDescriptor(), theSource.getBounds());

		vrIndexable= new VRIndexable(theSource);
	}


	@Override
	public void activate() { ((DataSource)(DataSource) vrIndexable.getSourceIndexable()).activate();}

	@Override
	public void deactivate() { ((DataSource)(DataSource) vrIndexable.getSourceIndexable()).deactivate(); }

	
	@Override
	public void datum(Datum dtm, IndexSpaceID did) {
	vrIndexable.datum(dtm,did);
	}

	@Override
	public Datum datum(IndexSpaceID did)
	{
	return vrIndexable.datum(did);
	}

	@Override
	public Datum datum(IndexSpaceID did, RecordSpec spec) {
	return vrIndexable.datum(did,spec);
	}
        
  
	@Override
	public void datum(Datum dtm, IndexSpaceID did, FieldIDMapper mp)
	{

	vrIndexable.datum(dtm, did,mp);
	}

	@Override
	public void datum(Datum dtm, IndexSpaceID did, RecordSpec recSpec) {
	      vrIndexable.datum(dtm,did,recSpec);
        }

	

        /** Generate a DataBlock from a location list.
            *
            * <p>
            *   Not implemented; always returns null.
            */

        public DataBlock subblock(Datum[] d, ISBounds db)
        {
                return null;
        }

        @Override
        public DataBlock subblock(ISBounds isb, RecordSpec spec) {
            return vrIndexable.subblock(isb, spec);
        }
        
        /** Generate a subblock of this DataSource by bounds.
         * @param db is the region of the DataSource to create the subblock from.
         */

        @Override
        public DataBlock subblock(ISBounds db) {
                return vrIndexable.subblock(db);
        }

	@Override
	public void subblock(DataBlock theBlock, ISBounds dstBounds, ISBounds srcBounds)
	{
		vrIndexable.subblock(theBlock, dstBounds, srcBounds );

	}

    @Override
    public void subblock(DataBlock theBlock, ISBounds dstBounds, ISBounds srcBounds, FieldIDMapper mp)
	{
		vrIndexable.subblock(theBlock, dstBounds, srcBounds, mp );
	}


       @Override
       public void subblock(DataBlock theBlock, ISBounds dstBounds, ISBounds srcBounds, RecordSpec spec) {
	    vrIndexable.subblock(theBlock,dstBounds,srcBounds,spec);
	}



	/**
	 * Always returns true; afterwards points up to 2u+1 on each axis are valid and map back onto
	 * source points.
	 */
	public boolean incr() {
		return vrIndexable.incr();
	}

	/**
	 * Returns false and changes nothing when the view holds one point; otherwise bounds 0..7
	 * shrink to 0..3.
	 */
	public boolean decr() {
		return vrIndexable.decr();
	}


	public DataSource getDataSource() {
		return (DataSource) vrIndexable.getSourceIndexable();
	}





	
}
