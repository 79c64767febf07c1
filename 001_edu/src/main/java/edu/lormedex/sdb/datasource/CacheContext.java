package edu.lormedex.sdb.datasource;

/** Datastructure that provides a set of caching state variables.
 * 
 * These object provide traversing iterators with a way of referring to the current location
 * in the data source of their traversal -- outer loop context.
 *
 * @see Cache
 */

class CacheContext {
    /* Arrays used to record the current outer loop location in the data source. */

    int[] sQBLowerInts;             /* These arrays capture the stored copies of the outer scope location in*/
    int[] sQBUpperInts;             /* the datasource. */
    int[] datumCoords1;        /* Used as a local buffer for bounds queries */
    int[] coordBlockIndex;          /* Used as a second copy of outer loop location; identifies block.*/

    /* Bounds of the source query range. */

    ISBounds sourceQueryBounds;

    /**
     * Cache-specific tag that identifies the most recent outer loop location relative to the cache.
     */

    int tag;
    int arrayIndex;         /* Cache-specific index that is used for cache lookups */
    /**
     * d is the dimensionality, and every coordinate array is sized by it.
     */
    public CacheContext(int d) {
  sQBLowerInts = new int[d];
  sQBUpperInts = new int[d];
  datumCoords1 = new int[d];
  coordBlockIndex = new int[d];
  sourceQueryBounds = new ISBounds(d);
  // -999 is a sentinel meaning no outer-loop block has been recorded yet.
  for (int i = 0; i < d; i++) coordBlockIndex[i] = -999;
    }
}
