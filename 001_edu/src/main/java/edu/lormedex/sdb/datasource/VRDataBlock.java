package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.RecordSpec;

/** A class to implement a view of a region of a DataSource.
*   <p>
*    The class works in conjunction with the other classes in the Indexable logic.  It can
*    be tied to a DataSource and thereafter behave as the datasource,  but so that the underlying
*    datasource is seen as different resolutions.  (Like an image).
*    <p>
*    The default resolution is that of the source DataSource.  Calls to increment/decrement make the resolution
*    one different and so that each coordinate set is doubled/halved.  (As in image processing terms).
*/ 

public class VRDataBlock extends DataBlock {
	/**
	 * All reads and subblocks go through this view, which maps each point to the wrapped block at
	 * the current resolution.
	 */
	protected VRIndexable vrIndexable;
	
	/** Make a VRDataBlock from an existing DataBlock.
	  */

	public VRDataBlock(DataBlock theBlock)
	{

		// This block's own bounds are those of theBlock at construction. incr and decr change the
		// resolution inside vrIndexable and do not reassign them.
		super(theBlock.getBounds(), theBlock.getRecordDescriptor());

		vrIndexable= new VRIndexable(theBlock);
	}

	/** Get a Datum at a particular point.
		 * <p>
		 *  One passes in the datum structure,   inside which the result is
                 *  returned.
                 * </p>
		 * @param dtm a pre-allocated Datum.
		 * @param coordArray is the point.
		 */

        @Override
        public void datum(Datum dtm, int[] coordArray) { 
	    // The raw coordinates are wrapped so the read still passes through the resolution mapping.
	    IntegerIndexSpaceID did = new  IntegerIndexSpaceID(coordArray);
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
        
        /** Get a Datum at a particular point though the output parameter
		
	@param dtm is the structure to put the result in.
	@param did is the point in the index space.
 */

	@Override
	public void datum(Datum dtm, IndexSpaceID did)
	{
		vrIndexable.datum(dtm,did);
	}

	/** Get a Datum at a particular point though outparam, using FieldID remapping.
	 *
	 * <p>
	 * @param dtm is the structure to put the result in.
	 * @param did is the point in the index space.
	 * @param mp contains the FieldID mapping.
	 */
	
	@Override
	public void datum(Datum dtm, IndexSpaceID did, FieldIDMapper mp)
	{

		vrIndexable.datum(dtm, did,mp);
	}


	/** Get a Datum at a particular point though outparam, using RecordSpec remapping.
	 * <p>
	 * @param dtm is the structure to put the result in.
	 * @param did is the point in the index space.
	 * @param recSpec is the RecordSpec.
	 */

	@Override
	public void datum(Datum dtm, IndexSpaceID did, RecordSpec recSpec) {
	      vrIndexable.datum(dtm,did,recSpec);
        }

	
	/** Setting only makes sense when controlling some lower level DataSource.  So,
	we assume that the low level DataSource can be
	accessed,   turned into a CompositeBlock,   and set the (normalized point) element.
	*/


	@Override
	public void setDatum(IndexSpaceID id, Datum d)
	{
		// The point is first mapped to the wrapped block's coordinates. That block must be a
		// CompositeBlock, or the cast throws ClassCastException.
		IndexSpaceID isid = vrIndexable.getMapper().toComponent(id);
		((CompositeBlock)(vrIndexable.getSource())).setDatum(isid,d); 
	}


	
	/** Generate a subblock of this block by bounds.
	 * @param bounds is the region of the block to create the subblock from.
	 */

	@Override
	public DataBlock subblock(ISBounds bounds)
	{
		return vrIndexable.subblock(bounds);
	}

	/**
	 * Same as subblock(isb, rs); only the argument order differs.
	 */
	public DataBlock subblock(RecordSpec rs, ISBounds isb) {
	    return vrIndexable.subblock(isb, rs);
	}

	@Override
	public DataBlock subblock(ISBounds isb, RecordSpec rs) {
	    return vrIndexable.subblock(isb, rs);
	}
        
     
	/** Copy a subblock of this DataBlock to DataBlock by dstBounds and srcBounds
	*/

	@Override
	public void subblock(DataBlock theBlock, ISBounds dstBounds, ISBounds srcBounds)
	{
		vrIndexable.subblock(theBlock, dstBounds, srcBounds );
		 

	}

	/** Copy a subblock of this DataBlock to DataBlock by dstBounds and srcBounds
	*/

	@Override
	public void subblock(DataBlock theBlock, ISBounds dstBounds, ISBounds srcBounds, FieldIDMapper mp)
	{
		vrIndexable.subblock(theBlock, dstBounds, srcBounds, mp);
	}

	
	@Override
	public void subblock(DataBlock theBlock, ISBounds dstBounds, ISBounds srcBounds, RecordSpec spec) {
	    vrIndexable.subblock(theBlock,dstBounds,srcBounds,spec);
	}




	@Override
	public int volume() {
		return 0;
		}

	@Override
	public int size() {

	return volume();
	}


	public boolean incr() {
		return vrIndexable.incr();
	}

	public boolean decr() {
		return vrIndexable.decr();
	}


	/**
	 * The cast holds because the constructor always wraps a DataBlock.
	 */
	public DataBlock getDataSource() {
		return (DataBlock) vrIndexable.getSourceIndexable();
	}

	
}
