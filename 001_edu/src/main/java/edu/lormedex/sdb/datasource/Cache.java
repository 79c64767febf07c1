package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.SDBError;

/** This object represents the underlying random access structure used by CacheDataSources The point of the
 * class is to represent the structure and transient aspects of data in such a way that algorithms
 * for lookups can be easily interchanged without needing to alter CacheDataSource.
 *
 * Cache objects must implement routines to satisfy data queries.
 * 
 * @see CacheContext, CacheDataSource.
 */

abstract class Cache {
    /**
     * A cache keeps two boxes: the iteration space it serves and the bounds of the data source. It
     * holds per-axis copies of each box's corners and extents, each sized by dimensionality.
     */
    protected PhysicalDataSource theSource;
    protected int dimensionality;
    protected int numAttributes;
    protected ISBounds iterationSpaceBounds;
    protected int[] lowerIterationSpaceCoords;
    protected int[] upperIterationSpaceCoords;
    protected int[] iterationSpaceDimensions;
    protected ISBounds dsSpaceBounds;
    protected int[] lowerDSSpaceCoords;
    protected int[] upperDSSpaceCoords;
    protected int[] dsSpaceDimensions;

    /** Constructor used when CacheOrigin is itself a PDS.  The iteration space will be the same as the
     * PDS bounds
     * @param ds  The CacheOrigin data source. (Captured iteration space extends over whole data source space.)
     */

    Cache (PhysicalDataSource ds) {
  // Here the iteration space is the whole data source.
  iterationSpaceBounds = ds.copyBounds();
  theSource = ds;
  dimensionality = ds.dim();
  numAttributes = ds.getNumAttributes();
  lowerIterationSpaceCoords = iterationSpaceBounds.copyLowerArray(new int[dimensionality]);
  upperIterationSpaceCoords = iterationSpaceBounds.copyUpperArray(new int[dimensionality]);
  iterationSpaceDimensions = iterationSpaceBounds.getDimensions(new int[dimensionality]);
  dsSpaceBounds = ds.getBounds();
  lowerDSSpaceCoords = dsSpaceBounds.copyLowerArray(new int[dimensionality]);
  upperDSSpaceCoords = dsSpaceBounds.copyUpperArray(new int[dimensionality]);
  dsSpaceDimensions = dsSpaceBounds.getDimensions(new int[dimensionality]);
    }

    /** Constructor taking a separate iteration space. Need to
     * note the distinction between iteration space (iterationSpaceBounds) and datasource space
     * (dsSpaceBounds).*/


    Cache (Indexable ds, final ISBounds iterationSpaceBounds) {
  // The requested iteration space is clipped to the source bounds, with a warning when clipping
  // changes it. For example, [0,0]-[9,9] on a source over [0,0]-[4,4] becomes [0,0]-[4,4].
  dsSpaceBounds = ds.getBounds();
  this.iterationSpaceBounds = iterationSpaceBounds.copy();
  this.iterationSpaceBounds.intersectWith(dsSpaceBounds);
  if (!this.iterationSpaceBounds.equals(iterationSpaceBounds))
      new SDBError(2, "Cache constructor: iteration space was clipped to datasource bounds.");
  // ds must be a PhysicalDataSource, or this cast throws ClassCastException.
  theSource = (PhysicalDataSource) ds;
  dimensionality = ds.dim();
  numAttributes = ds.getNumAttributes();
  lowerIterationSpaceCoords = this.iterationSpaceBounds.copyLowerArray(new int[dimensionality]);
  upperIterationSpaceCoords = this.iterationSpaceBounds.copyUpperArray(new int[dimensionality]);
  iterationSpaceDimensions = this.iterationSpaceBounds.getDimensions(new int[dimensionality]);
  lowerDSSpaceCoords = dsSpaceBounds.copyLowerArray(new int[dimensionality]);
  upperDSSpaceCoords = dsSpaceBounds.copyUpperArray(new int[dimensionality]);
  dsSpaceDimensions = dsSpaceBounds.getDimensions(new int[dimensionality]);
    }

    /** Retrieves true source of data behind the cache.
     * @return Datasource that is used by the cache to retrieve data.
     */

    Indexable getSource() { return theSource; }

    /** @return The dimensionality of the Cache -- same as dim of the data source. */

    final int dim() { return dimensionality; }

    /** Looks up a single Datum based on a composite space coordinate
     * @param id A coordinate specifying location in composite index space domain.
     * @return The newly created Datum retrived from the data source. */

    Datum lookup( IndexSpaceID id) {
  // A fresh datum sized by the source's record descriptor.
  Datum newDatum = theSource.getRecordDescriptor().createDatum();
  lookup(newDatum, id);
  return newDatum;
    }

    /** Retrieves a single Datum using a IndexSpaceID to specify the location relative to
     * the Composite DataSource coordinate system containing this cache.
     * @param theDatum A pre-existing Datum object of the right size to fill using data from composite space location id.
     * @param id Position in cached data source to use to locate required data.
     */

    abstract void lookup(Datum theDatum, IndexSpaceID id);


    /** Retrieves data from the Cache and places it into a DataBlock.
     * Uses the bounds of "queryBlock" as a query region relative to the context of the Composite
     * DataSource containing this cache.
     * @param queryBlock The DataBlock used to perform the query.  Position and extent of the block should be magnitudes consistent with
     * the Composite DataSource into which it is used.  The block will filled with data retrieved from the cache.
     * @param cacheBlkBounds Portion of queryBlock's ISBounds to use/supply as destination of data -- generally may be the same as queryBlock.getBounds(), but possibly not.
     * @param queryBlkBounds Region of queryBlock used to specify the cache query.  generally cacheBlkBound != queryBlock.getBounds().
     */

    abstract  void lookup(BasicBlock queryBlock, ISBounds cacheBlkBounds, ISBounds queryBlkBounds );


    /** Performs a lookup using outer loop context cachedata.
     * Not implemented in this class; only reports an error.
     */

    void lookup(Datum theDatum, IndexSpaceID id, CacheContext context) {
  // Subclasses that support outer-loop context must override this method.
  new SDBError(0, "Not implemented");
    }


}
