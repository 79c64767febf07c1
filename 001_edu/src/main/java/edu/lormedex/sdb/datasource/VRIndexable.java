package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.AttributeDescriptor;
import edu.lormedex.sdb.common.BoundsError;
import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.DimensionalityError;
import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.common.RecordSpec;
import edu.lormedex.sdb.common.Values;

/**
 * Presents a DataCollection at another resolution. View points are mapped through mapper to the
 * source, and res_level counts incr steps (positive) or decr steps (negative) away from the
 * source.
 */
public class VRIndexable extends DataCollection {
	
	/* The source (base, if you will) DataCollection.
	 *
	 */
	protected DataCollection source_dc;

	/* The ISIDMapper, used to map the points in the 
	 * DataCollection's domain to the point in the base 
	 * DataCollection. 
	 *
	 */
	protected ISIDMapper mapper;

	/* The current resolution level of the DataCollection.
	 *
	 */
	protected int res_level;

	/* The "base" resolution.
	 *
	 */
	protected int base_resolution;


	/** Create a new Indexable at the resolution level of its source.
	 * <p>
            * @param dc is the DataCollection to be seen at another resolution
		*/
	
	public VRIndexable(DataCollection dc) { 
		super (dc.bounds,dc.recordDesc);

		source_dc = dc;
	
		// Identity mapping: at level 0, view and source points coincide.
		mapper = new ISIDMapper(bounds,bounds);
		res_level=0;	
	}

      

	/** Create a VRIndexable with a particular base resolution.
	  * @param dc is the DataCollection
	  * @param base_res is the base resolution level
	  */

  public VRIndexable(DataCollection dc, int base_res) {
	  this(dc);
	  // A base_res of 0 keeps the source's resolution. Otherwise incr or decr runs until res_level
	  // reaches it.
	  if (base_res > 0) {
		  while (res_level <base_res) {
			  incr();
		  }
	  }
	  else 
		  if (base_res <0)
		  {
			  while (res_level > base_res) {
				  if (!decr()) break;
			  }
		  }	  

  }

	/** Create a VRIndexable with a given ISBounds as the result space.
		* @param dc is the DataCollection
		* @param res is the bounds of the result space
		*/
  
  public VRIndexable(DataCollection dc, ISBounds res) {
	  this(dc);
	  // The bounds become the result space and the mapper maps them onto the source. res_level
	  // stays 0, and subblock reads through this mapping when the bounds differ from the source's.
	  bounds.assign(res.getLowerArray(), res.getUpperArray());
	  mapper = new ISIDMapper(source_dc.getBounds(),bounds);
  }
	  

/** Return the source DataCollection. 
	 */

	public Indexable getSource() {
		return source_dc;
	}

	/** Return the current ISIDMapper for this DataSource.
		*/

	public ISIDMapper getMapper()
	{
		return mapper;
	}	


	
	/** Get a Datum at a particular point though the output parameter
		 * @param dtm is the structure to put the result in.
		 * @param did is the point in the index space.
 */

	@Override
	public void datum(Datum dtm, IndexSpaceID did) {
		// Every read maps the view point to its source point first.
		IndexSpaceID dsid= mapper.toComponent(did);
		source_dc.datum(dtm,dsid);
	}

/** Get a Datum at a particular point though outparam, using FieldID remapping.
	 *
	 * @param dtm is the structure to put the result in.
	 * @param did is the point in the index space.
	 * @param mp contains the FieldID mapping.
	 */
	

	@Override
	public void datum(Datum dtm, IndexSpaceID did, FieldIDMapper mp) {
		IndexSpaceID dsid = mapper.toComponent(did);
		source_dc.datum(dtm,dsid,mp);
	}
/** Get a Datum at a particular point though outparam, using RecordSpec remapping.
	*
	* @param dtm is the structure to put the result in.
	* @param did is the point in the index space.
	* @param recSpec is the RecordSpec.
	*/

	@Override
	public void datum(Datum dtm, IndexSpaceID did, RecordSpec recSpec) {
               IndexSpaceID dsid = mapper.toComponent(did);
	       source_dc.datum(dtm,dsid,recSpec);
        }


        /** Get a Datum at a particular point.
	* @param did is the point.
	*/


	@Override
	public Datum datum(IndexSpaceID did) {
		IndexSpaceID dsid = mapper.toComponent(did);
		return source_dc.datum(dsid);
	}

	@Override
	public Datum datum(IndexSpaceID did, RecordSpec spec) {
		IndexSpaceID dsid = mapper.toComponent(did);
		return source_dc.datum(dsid,spec);
	}


	
	public boolean incr() {
		
		int [] upper =  bounds.getUpperArray();
		int [] lower =  bounds.getLowerArray();
		
		
		int d = dimensionality;
		res_level++;
		
		for (int i =0; i<d; i++) {
			// Upper bound u becomes 2u+1: 0..3 (4 points) becomes 0..7 (8 points). Lower bounds
			// are kept, so the count only doubles exactly when the lower bound is 0.
			upper[i] = (2*upper[i])+1;
		}
		
		
		bounds.assign(lower,upper);
		
		 // The mapper is rebuilt after every change so later reads use the new bounds.
		 mapper = new ISIDMapper(source_dc.getBounds(),bounds);
		
		return true;
	}
	
	public boolean decr()
	{	
		int d = dimensionality;
		int [] lower = bounds.getLowerArray();
		int [] upper = bounds.getUpperArray();

		 // A unit block cannot be reduced any further.
		 
		if (bounds.volume() ==1) return false;

	
		for (int i =0; i<d; i++) {
			// Integer division undoes incr exactly: 7 gives 3. An even upper bound rounds down, so
			// 4 gives 1 and 0..4 (5 points) shrinks to 0..1.
			upper[i] = (upper[i]-1)/2;
		}
		// res_level only drops once the unit-volume check has passed.
		res_level--;
		

		bounds.assign(lower,upper);
		
		mapper = new ISIDMapper(source_dc.getBounds(),bounds);
		
		return true;
		
	}


	@Override
	public Values getValues() {
		// Copies the whole current view into a new block to get its values.
		return subblock(getBounds()).getValues();
	}

	/** Copy a subblock of this DataSource to DataBlock by dstBounds and srcBounds
	*/

	@Override
	public void subblock(DataBlock blk, ISBounds dstBounds, ISBounds srcBounds)
	{
		subblock(blk,dstBounds,srcBounds,(RecordSpec)null);
		

	}

	@Override
	public void subblock(DataBlock blk,ISBounds dstISB, ISBounds srcISB, RecordSpec spec) {
	    // A null RecordSpec is passed on as a null FieldIDMapper.
	    subblock(blk,dstISB,srcISB,spec == null ? null : spec.getFieldIDMapper());
	}

	/** Copy a subblock of this DataSource to DataBlock by dstBounds and srcBounds
	*/

	@Override
	public void subblock(DataBlock blk,ISBounds dstISB, ISBounds srcISB, FieldIDMapper mp)
	{
		// Returns without copying when the dimensionalities differ or srcISB is not inside the
		// current bounds. In both cases blk is left as it was.
		if (dim() != blk.dim())
	    {
		new DimensionalityError(1,"ID Argument has wrong dimensionality.");
		return;
	    }
	    if (!bounds.contains(srcISB)) {
		//TODO do something when bounds do not match up
		new BoundsError(1, "Given Bounds is not inside the DataSource.");
		return;
	    }


		
		// When view and source bounds coincide at level 0, they share coordinates, so the copy goes
		// straight to the source.
		if (res_level == 0 && bounds.contains(source_dc.getBounds()) && source_dc.getBounds().contains(bounds)) {
			source_dc.subblock(blk,dstISB,srcISB, mp);
		}	
		else {
			ISBounds srcBnds = mapper.toComponent(srcISB);  
			
			if (res_level > 0) {
				// At higher resolution there are more destination points than source points, so
				// several map to one source point. The source region is read once into temp_blk,
				// and each destination point is filled from it.
				DataBlock temp_blk = createDataBlock(srcBnds.copyToOrigin(), mp);
				source_dc.subblock(temp_blk,temp_blk.getBounds(),srcBnds, mp);
				
				ISIDMapper ismapper = new ISIDMapper(temp_blk.getBounds(), dstISB);
				ISIterator iter = new ISIterator(dstISB);

				while (iter.valid()) {	
					blk.setDatum(iter, temp_blk.datum(ismapper.toComponent(iter)));
					iter.next();
				}

			}
			else
			 if (res_level <= 0) {
			
				// At lower resolution, or at level 0 with a result space of its own, each destination
				// point is read directly from the source:
				// dstISB maps onto the view's srcISB, and the view's mapper onto the source, as in datum.
				ISIDMapper ismapper = new ISIDMapper( srcISB,dstISB);
				ISIterator iter = new ISIterator(dstISB);

				while (iter.valid()) {	
					IndexSpaceID sid = mapper.toComponent(ismapper.toComponent(iter));
					blk.setDatum(iter, mp == null ? source_dc.datum(sid) : source_dc.datum(sid,mp));
					iter.next();
				}
			}

		}

	}

	public Indexable getSourceIndexable() {
		return source_dc;
   }

   @Override
   public String toString() { 
	   
	   StringBuffer result = new StringBuffer();
	   result.append(super.toString());
	   result.append("\n");
	   result.append("DataSource Type: Variable Resolution Data Source\n");
	   result.append("Current Resolution Level:");
	   result.append(res_level);
	   result.append("\n");
	   
	   return new String(result);
   }

   public static void main(String[] args) {


	IntegerIndexSpaceID lower1 = new IntegerIndexSpaceID(0,0);
	IntegerIndexSpaceID upper1 = new IntegerIndexSpaceID(3,3);

        IntegerIndexSpaceID lower2 = new IntegerIndexSpaceID(0,0);
	IntegerIndexSpaceID upper2 = new IntegerIndexSpaceID(1,1);

	IntegerIndexSpaceID lower3 = new IntegerIndexSpaceID(2,2);
	IntegerIndexSpaceID upper3 = new IntegerIndexSpaceID(5,5);


	ISBounds ISBounds1 = new ISBounds(lower1, upper1);
	ISBounds ISBounds2 = new ISBounds(lower2,upper2);
	int dsorderingarray[] = { 0, 1 };
	AxisOrdering dsordering = new AxisOrdering(dsorderingarray);

	AttributeDescriptor attribs[] = new AttributeDescriptor[3];
	attribs[0] = new AttributeDescriptor("float","Carbon");
	attribs[1] = new AttributeDescriptor("float","Oxygen");
	attribs[2] = new AttributeDescriptor("float","Nitrogen");

	RecordDescriptor recordDesc = new RecordDescriptor(attribs);

	TextFileDataSource ds1 = new TextFileDataSource("", recordDesc, ISBounds1, dsordering, "testdata/ar1.dat");
	TextFileDataSource ds2 = new TextFileDataSource("",recordDesc, ISBounds2, dsordering, "testdata/ar2.dat");
  

        ds1.activate();
        ds2.activate();

	VRDataSource vrds = new VRDataSource("", ds1);

	ISIterator iter = new ISIterator(ds1.getBounds());
	System.out.print(iter); 
	// The first point is printed before the loop, since next() advances before each later read.
	System.out.println(ds1.datum(iter));
        while (iter.hasMoreElements()) {
            iter.next();
	    System.out.print(iter);
	    Datum d = ds1.datum(iter);
	    System.out.println(d);

        }

	vrds.incr();

	// 2..5 lies inside 0..7, the bounds after incr, but outside the original 0..3.
	ISBounds sub = new ISBounds(lower3,upper3);
	DataBlock blk;
	blk = vrds.subblock(sub);
	sub.moveToOrigin();
	iter = new ISIterator(sub);
	System.out.print(iter); 
	System.out.println(blk.datum(iter));
        while (iter.hasMoreElements()) {
            iter.next();
	    System.out.print(iter);
	    Datum d = blk.datum(iter);
	    System.out.println(d);

        }

	System.out.println("");

	// decr brings the bounds back from 0..7 to 0..3.
	vrds.decr();

	iter = new ISIterator(vrds.getBounds());
	System.out.print(iter); 
	System.out.println(vrds.datum(iter));
        while (iter.hasMoreElements()) {
            iter.next();
	    System.out.print(iter);
	    Datum d = vrds.datum(iter);
	    System.out.println(d);

        }
	

	
   }

}
