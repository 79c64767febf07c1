package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;

/**
 * Defines fixed size caching from a uni-dimensional tiling of a DataSource,
 */

class UniBlockCache extends BlockCache {


  /**
   * One tile of the source is held in theBlock. Its tag is the sum over axes of tile index times
   * tagAxisWeights. A lookup whose tag differs reloads the tile from the source.
   */
  long[] tagAxisWeights;   // Partitioning axis weights for data tag generation.
  CacheDataBlock theBlock; // The data block to hold all data.

  int[] queryBoundsDimensions;
  int[] sQBLowerInts;      // Upper and lower array bounds for use as coord arrays.
  int[] sQBUpperInts;
  ISBounds sourceQueryBounds;
  int[] datumCoords1;      // Separate coord arrays for single-coords and ranges
  int[] datumCoords2;      // of coords during lookup().
  ISBounds subblockQueryBounds;

  /** Construct a block cache of a given size, given its dimensionality.
   */
  UniBlockCache(Indexable source,
                ISBounds iterationSpace, IndexSpaceID blockDimensions,
                AxisOrdering cacheBlockOrdering) {

    // Call the superclass constructor
    super(source, iterationSpace, blockDimensions, 1); // just one partitioning axis.
    
    // Create some working storage for index computations
    ISBounds spaceBounds = source.copyBounds();
    // All work arrays are sized to the source dimensionality and reused by every lookup, so
    // lookups on one instance must not run concurrently.
    int d = spaceBounds.dim();
    AxisOrdering partitioningOrdering = new AxisOrdering(d);
    queryBoundsDimensions = new int[d];
    datumCoords1 = new int[d];
    datumCoords2 = new int[d];
    tagAxisWeights = partitioningOrdering.makeAxisWeights(partitioningDimensions);
    sQBLowerInts = new int[d];             // Pre-allocated work buffer
    sQBUpperInts = new int[d];             // Pre-allocated work buffer
    sourceQueryBounds = new ISBounds(sQBLowerInts, sQBUpperInts);
    subblockQueryBounds = new ISBounds(datumCoords1, datumCoords1);

    // Create a storage block of the approprate amount.
    theBlock = new CacheDataBlock(cacheBlockBounds,
                                  source.getRecordDescriptor(),
                                  cacheBlockOrdering);
  }

  /** Copy a single element from a tile into theDatum.
      Load the tile if necessary.
  */
  void lookup(Datum theDatum,
              IndexSpaceID id) {
    int tag = 0;
    int d = dimensionality;
    int[] coords = id.refCoords();
    for (int i=0; i < d; i++) {
      // coords must be at or above lowerIterationSpaceCoords. For example, with lower 0 and tile
      // size 10, coord 23 gives tile index 2, tile lower 20 and offset 3.
      int coordBlockIndex = (coords[i] - lowerIterationSpaceCoords[i]) /
        cacheBlockDimensions[i];
      sQBLowerInts[i] = lowerIterationSpaceCoords[i] +
        (coordBlockIndex * cacheBlockDimensions[i]);
      datumCoords1[i] = coords[i] - sQBLowerInts[i];
      tag += coordBlockIndex * tagAxisWeights[i];
    }

    // See if block tags match
    if (theBlock.getTag() == tag) {
      // Look for the element in the cache
      theBlock.datum(theDatum,
                     datumCoords1);
    }
    else {
      // compute upper coords and load the cache
      for (int i=0; i < d; i++) {
        // The tile's upper corner is lower plus size minus 1; for tile index 2 of size 10 that is
        // 20..29.
        sQBUpperInts[i] = sQBLowerInts[i] + cacheBlockDimensions[i] - 1;
      }
      // The last tile may reach past the source bounds, so the request is clipped to data that
      // exists.
      sourceQueryBounds.assign(sQBLowerInts, sQBUpperInts);
      // Clip the queryBounds into dsBounds.
      sourceQueryBounds.intersectWith(dsSpaceBounds);

      // get block from datasource
      theSource.subBasicBlock(theBlock, 
                              sourceQueryBounds.copyToOrigin(),
                              sourceQueryBounds);
      // set tag
      theBlock.setTag(tag);
      // look it up!
      theBlock.datum(theDatum,
                     datumCoords1);
    }
  }

  /** Copy an arbitrary subblock of data into queryBlock.
      Perform block cache(s) load(s) as necessary.
  */
  void lookup(BasicBlock queryBlock, ISBounds userQueryBounds) {
    lookup(queryBlock, queryBlock.getBounds(), userQueryBounds);
  }

  /** Copy an arbitrary subblock of data into dstBounds/queryBlock.
      Perform block cache(s) load(s) as necessary.
  */
  void lookup(BasicBlock queryBlock,
              ISBounds dstBounds, 
              ISBounds userQueryBounds) {
    
    // A range is served from the cache only when its lower and upper corners fall in the same
    // tile. Otherwise it is read straight from the source and not cached.
    int d = dimensionality;
    int lowerTag = 0;
    int upperTag = 0;
    // Extract lower coordinate array from bounds.
    int[] lowerCoords = userQueryBounds.getLowerArray();
    // Extract upper coordinate array from bounds.
    int[] upperCoords = userQueryBounds.getUpperArray();
    userQueryBounds.getDimensions(queryBoundsDimensions);

    for (int i=0; i < d; i++) {
      int lowerCoordBlockIndex = (lowerCoords[i] -
                                  lowerIterationSpaceCoords[i]) /
        cacheBlockDimensions[i];

      int upperCoordBlockIndex = (upperCoords[i] -
                                  lowerIterationSpaceCoords[i]) /
        cacheBlockDimensions[i];

      sQBLowerInts[i] = (lowerCoordBlockIndex * cacheBlockDimensions[i]) +
                                 lowerIterationSpaceCoords[i];

      datumCoords1[i] = lowerCoords[i] - sQBLowerInts[i];
      // The upper offset is the lower offset plus the query extent minus 1. For example, query
      // 23..27 with tile lower 20 gives offsets 3..7.
      datumCoords2[i] = datumCoords1[i] + queryBoundsDimensions[i] - 1;

      lowerTag += lowerCoordBlockIndex * tagAxisWeights[i];
      upperTag += upperCoordBlockIndex * tagAxisWeights[i];
    }

    // See if block tags match
    if (lowerTag == upperTag) {

      // Look for the element in the cache
      subblockQueryBounds.assign(datumCoords1, datumCoords2);

      // On a tag hit no source access happens. On a miss the tile is loaded and tagged before it
      // is read.
      if (theBlock.getTag() == lowerTag) {
        theBlock.subblock(queryBlock, 
                          dstBounds,
                          subblockQueryBounds);
      }
      else {
        // compute upper coords and load the cache
        for (int i=0; i < d; i++) {
          sQBUpperInts[i] = sQBLowerInts[i] + cacheBlockDimensions[i] - 1;
        }
        sourceQueryBounds.assign(sQBLowerInts, sQBUpperInts);
        // Clip the queryBounds into the iteration space.
        sourceQueryBounds.intersectWith(iterationSpaceBounds);

        // get block from datasource
        theSource.subBasicBlock(theBlock, 
                                sourceQueryBounds.copyToOrigin(),
                                sourceQueryBounds);
        // set tag
        theBlock.setTag(lowerTag);
        // look it up!
        theBlock.subblock(queryBlock, 
                          dstBounds,
                          subblockQueryBounds);
      }
    }
    else {
      System.out.println("You're in da weeds, Dana! ;-)");
      // You asked for things outside of a cache block.
      // Pass the request along to the source
      // Note that since other types of caches may be layered above this one,
      // it is NOT OK just to request this block of data from source and
      // save it directly into queryBlock.
      theSource.subBasicBlock(queryBlock, 
                              dstBounds,
                              userQueryBounds);
    }
  }

  /**
   * This returns the live cache block, so changes made through it alter cached data.
   */
  CacheDataBlock getCacheDataBlockReference() {
    return theBlock;
  }


  /**
   * This preloads the tile containing userQueryBounds without copying data out. A query that spans
   * tiles leaves the cache unchanged.
   */
  void loadCacheBlock(ISBounds userQueryBounds) {
    
    int d = dimensionality;
    int lowerTag = 0;
    int upperTag = 0;
    // Extract lower coordinate array from bounds.
    int[] lowerCoords = userQueryBounds.getLowerArray();
    // Extract upper coordinate array from bounds.
    int[] upperCoords = userQueryBounds.getUpperArray();
    userQueryBounds.getDimensions(queryBoundsDimensions);

    for (int i=0; i < d; i++) {
      int lowerCoordBlockIndex = (lowerCoords[i] -
                                  lowerIterationSpaceCoords[i]) /
        cacheBlockDimensions[i];

      int upperCoordBlockIndex = (upperCoords[i] -
                                  lowerIterationSpaceCoords[i]) /
        cacheBlockDimensions[i];

      sQBLowerInts[i] = (lowerCoordBlockIndex * cacheBlockDimensions[i]) +
                                 lowerIterationSpaceCoords[i];

      datumCoords1[i] = lowerCoords[i] - sQBLowerInts[i];
      datumCoords2[i] = datumCoords1[i] + queryBoundsDimensions[i] - 1;

      lowerTag += lowerCoordBlockIndex * tagAxisWeights[i];
      upperTag += upperCoordBlockIndex * tagAxisWeights[i];
    }

    // See if block tags match
    if (lowerTag == upperTag) {

      subblockQueryBounds.assign(datumCoords1, datumCoords2);

      if (theBlock.getTag() != lowerTag) {
        System.out.println("*Miss*");
        // compute upper coords and load the cache
        for (int i=0; i < d; i++) {
          sQBUpperInts[i] = sQBLowerInts[i] + cacheBlockDimensions[i] - 1;
        }
        sourceQueryBounds.assign(sQBLowerInts, sQBUpperInts);
        // Clip the queryBounds into the iteration space.
        sourceQueryBounds.intersectWith(iterationSpaceBounds);

        // get block from datasource
        theSource.subBasicBlock(theBlock, 
                                sourceQueryBounds.copyToOrigin(),
                                sourceQueryBounds);
        // set tag
        theBlock.setTag(lowerTag);
      }
    }
    else {
      System.out.println("You're in da weeds, Dana! ;-)");
      // You asked for things outside of a cache block.
    }
  }
}
