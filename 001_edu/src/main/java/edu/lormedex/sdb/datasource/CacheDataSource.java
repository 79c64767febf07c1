package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.IllegalArgumentError;
import edu.lormedex.sdb.common.InternalFaultError;
import edu.lormedex.sdb.common.RecordSpec;
import edu.lormedex.sdb.common.SDBError;

/**
 * Abstract class from which cached data sources must inherit.  Handles basic activate(), 
 * deactivate(), and datum() functions, abstraction of datasource, iteration space; these may be initialized in the object's 
 * constructor.
 */

public abstract class CacheDataSource extends DataSource {

    DataSource theSource;
    ISBounds iterationSpace;
    Cache theCache;

    /**@param name The DataSource name in question.
     * @param ds The DataSource that will be cached.  Only a reference is stored.
     * @param iterationSpace IndexSpaceBounds that represent the values over which this DS may be iterated.
     */
    public CacheDataSource(String name, DataSource ds, ISBounds iterationSpace) {
  // Record descriptor and bounds are taken from the wrapped source at construction.
  super(name, ds.getRecordDescriptor(), ds.getBounds());
  theSource = ds;
  this.iterationSpace = new ISBounds(iterationSpace);
    }

    public void useBytesOnly() { theSource.useBytesOnly(); } 

    /** Inherited methods will need to do any necessary action to
     * enhance the performance of this data source.  In any event,
     * calls to super.activate() are needed to mark the cache as "activated" in the sense of
     * DataSource.isActivated(); the cached data source is activated as well if it is not yet.
     */          

    public void activate() { 
  super.activate(); 
  if (!theSource.isActivated()) 
      theSource.activate();
    }

    public void deactivate() {
  super.deactivate(); 
  if (theSource.isActivated()) 
      theSource.deactivate();
  // datum() and subblock() use theCache, so a subclass must assign it again before reads resume.
  theCache = null;
    }

    public DataSource getSource() { return theSource; }

    public ISBounds getIterationSpace() { return new ISBounds(iterationSpace); }

    public void datum(Datum datum, IndexSpaceID did) {

  // On a size mismatch an error is raised and the datum is left unfilled. The pdatum methods skip
  // this check.
  if (datum.size() != getNumAttributes()) {
      new IllegalArgumentError(1, "Datum is not the right size for this datasource.");
      return;
  }
  theCache.lookup(datum, did); 
    }

    void pdatum(Datum datum, IndexSpaceID did) {
  theCache.lookup(datum, did);
    }

    void pdatum(Datum datum, IndexSpaceID did, CacheContext context) {
  theCache.lookup(datum, did, context);
    }

    public void datum(Datum dtm, IndexSpaceID did, RecordSpec recSpec) {
  new InternalFaultError(1, "Unimplemented method.");
    }

    public void datum(Datum dtm, IndexSpaceID did, FieldIDMapper mp) {
  new InternalFaultError(1, "Unimplemented method.");
    }


    public void subblock(DataBlock queryBlock, ISBounds dstBounds, ISBounds srcBounds) {
  theCache.lookup((BasicBlock) queryBlock, dstBounds, srcBounds);
    }

    /** Implementation of subblock(blk, dstbox, srcbox, mp):
     * 
     * This will be accomplished by creating a temporary block with the subblock(DataBlock, ISBounds, ISBounds)
     * method and then calling its subblock(block, dstBounds, mp) method.
     */

    public void subblock(DataBlock theBlock, ISBounds dstBounds, ISBounds srcBounds, FieldIDMapper mp) {
  // With no mapper, data goes straight into theBlock. Otherwise it is read into a temporary block
  // shaped like dstBounds, then fields are mapped into theBlock's dstBounds through mp.
  if (mp == null) subblock(theBlock, dstBounds, srcBounds); else {
      new SDBError(2, "CacheDataSource: Incomplete (inefficient) implementation of subblock( ..., FieldIDMapper | RecordSpec)");
      DataBlock temp = theBlock.createDataBlock(dstBounds.copyToOrigin());
      subblock(temp, temp.getBounds(), srcBounds);
      temp.subblock(theBlock, dstBounds, temp.getBounds(), mp);
  }
    }


}
