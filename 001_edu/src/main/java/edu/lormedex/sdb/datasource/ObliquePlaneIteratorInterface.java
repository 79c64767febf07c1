package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.SDBIterator;

/**
 * An iterator that walks a plane of arbitrary orientation through the index space of a
 * DataSource. CacheMaker reads its shape and normal to size a cache for the walk and then hands
 * the cache to it as its data source.
 */
public interface ObliquePlaneIteratorInterface extends SDBIterator {

    /** The dimensions of the plane. */
    int[] getPlaneShapeArray();

    /** A fresh copy of the normal of the plane; callers may change it. */
    float[] getNormalArray();

    /** The dimensions of the box the walk covers. */
    int[] getSpaceShapeArray();

    /** The box the walk covers. */
    ISBounds getSpaceBounds();

    DataSource getDataSource();

    void setDataSource(DataSource source);

    /** Whether cache blocks are shaped along the normal or left at their default shape. */
    void setSPCacheBlocks(boolean spBlockShape);
}
