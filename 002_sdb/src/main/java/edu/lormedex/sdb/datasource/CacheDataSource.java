/*
 * Wraps another data source and answers point and block queries through the Cache in theCache,
 * taking its record descriptor and bounds from the wrapped source. Activating or deactivating this
 * source also activates or deactivates the wrapped source, and deactivation drops the cache, so
 * lookups need theCache set in between. Block reads that use a field mapper are staged through a
 * temporary block.
 */
package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.IllegalArgumentError;
import edu.lormedex.sdb.common.InternalFaultError;
import edu.lormedex.sdb.common.RecordSpec;
import edu.lormedex.sdb.common.SDBError;

public abstract class CacheDataSource extends DataSource {

  DataSource theSource;
  ISBounds iterationSpace;
  Cache theCache;

  public CacheDataSource (String name, DataSource ds, ISBounds iterationSpace) {
    super (name, ds.getRecordDescriptor(), ds.getBounds());
    theSource = ds;
    this.iterationSpace = new ISBounds( iterationSpace );
  }

  public void activate() {
    super.activate();
    // The check avoids activating the wrapped source again when it is already active, for example
    // when it is shared with other sources.
    if( ! theSource.isActivated() ) {
      theSource.activate();
    }
  }

  public void deactivate() {
    super.deactivate();
    if( theSource.isActivated() ) {
      theSource.deactivate();
    }
    // theCache must be assigned again before the next datum, pdatum or subblock call, since those
    // methods use it directly.
    theCache = null;
  }

  public DataSource getSource() {
    return theSource;
  }

  public ISBounds getIterationSpace() {
    return new ISBounds(iterationSpace);
  }

  public void datum( Datum  datum, IndexSpaceID did) {
     // A datum whose size differs from the attribute count returns before the cache is consulted;
     // the pdatum variants skip this check.
     if ( datum.size() != getNumAttributes() ) {
      new IllegalArgumentError(1,
			       "Datum is not the right size for this datasource." );
      return;
    }
    theCache.lookup(datum, did);
  }

  void pdatum( Datum  datum, IndexSpaceID did) {
    theCache.lookup(datum, did);
  }

  void pdatum( Datum  datum, IndexSpaceID did, CacheContext context) {
    theCache.lookup(datum, did, context);
  }

  public void datum( Datum  dtm, IndexSpaceID did, RecordSpec recSpec) {
    new InternalFaultError(1,
			   "Unimplemented method.");
  }

  public void datum( Datum  dtm, IndexSpaceID did, FieldIDMapper mp) {
    new InternalFaultError( 1,
			    "Unimplemented method.");
  }

  public void subblock( DataBlock queryBlock, ISBounds dstBounds,
			ISBounds srcBounds ) {
    // The cache lookup takes a BasicBlock, so any other DataBlock type fails this cast with a
    // ClassCastException.
    theCache.lookup( (BasicBlock) queryBlock, dstBounds, srcBounds );
  }

  public void subblock( DataBlock theBlock, ISBounds  dstBounds,
			ISBounds srcBounds, FieldIDMapper  mp) {
    if( mp == null ) {
      subblock( theBlock, dstBounds, srcBounds );
    } else {
      new SDBError( 2, "CacheDataSource: Incomplete (inefficient) implementation of subblock( ..., FieldIDMapper | RecordSpec)");
      // With a mapper, full records are first read into a temporary block shaped like dstBounds.
      // They are then copied through the mapper into theBlock.
      DataBlock temp = theBlock.createDataBlock( dstBounds.copyToOrigin() );
      // temp begins at the origin, so its own bounds serve as the destination of the unmapped
      // read.
      subblock( temp, temp.getBounds(), srcBounds );
      temp.subblock( theBlock, dstBounds, temp.getBounds(), mp );
    }
  }
  

}
