package edu.lormedex.sdb.lattice;

import edu.lormedex.sdb.datasource.ISBounds;
import edu.lormedex.sdb.datasource.IndexSpaceID;

/**
 * Divides a region of the geometry space into partitions that are
 * identified by the IndexSpaceIDs of a partitioning index space.
 **/
public abstract class Partitioning {

  /** The ids of the partitions. */
  protected ISBounds partitioningBounds;

  /** The region being partitioned. */
  protected GBounds space;

  /**
   * @param partitioningBounds the index space of the partition ids.
   * @param space the region of the geometry space being partitioned.
   **/
  public Partitioning(ISBounds partitioningBounds, GBounds space) {
    this.partitioningBounds = (ISBounds) partitioningBounds.clone();
    this.space = space.copy();
  }

  public final int dim() {
    return space.dim();
  }

  /**
   * @return the bounds of the partitioning index space.
   **/
  public ISBounds getPartitioningBounds() {
    return (ISBounds) partitioningBounds.clone();
  }

  /**
   * @return the region being partitioned.
   **/
  public GBounds getSpaceBounds() {
    return space.copy();
  }

  /**
   * @return the geometric bounds of partition pid.
   **/
  public abstract GBounds getGBounds(IndexSpaceID pid);

  /**
   * @return the id of the partition holding p, or null if p lies outside the space.
   **/
  public abstract IndexSpaceID map(Point p);

  /**
   * @return the ids of the partitions that the points of b map to, or null if b misses the space.
   **/
  public abstract ISBounds map(GBounds b);

  public String toString() {
    return toString("");
  }

  public String toString(String indent) {
    return indent + "{ " + getClass().getSimpleName() + ": partitions " + partitioningBounds +
      " of " + space + " }";
  }
}
