package edu.lormedex.sdb.lattice;

import edu.lormedex.sdb.datasource.ISBounds;
import edu.lormedex.sdb.datasource.IndexSpaceID;
import edu.lormedex.sdb.datasource.IntegerIndexSpaceID;

/**
 * Divides a region of the geometry space into a regular grid of equal
 * tiles, as many along each axis as the partitioning bounds have ids. The
 * tiles are those of GBoundsIterator(space, counts): tile k of an axis runs
 * from lower + k*shape to lower + (k+1)*shape, and the last one ends at upper.
 * Tiles share their faces; a point on a shared face maps to the upper tile.
 **/
public class RegularPartitioning extends Partitioning {

  /** The number of tiles along each axis. */
  protected int[] counts;

  /** The extent of a tile along each axis. */
  protected float[] shape;

  /**
   * @param grid the partition ids, e.g. (0:7, 0:7) for 8 x 8 tiles.
   * @param space the region being partitioned.
   **/
  public RegularPartitioning(ISBounds grid, GBounds space) {
    super(grid, space);
    int d = space.dim();
    counts = grid.getDimensions(new int[d]);
    shape = new float[d];
    for (int i = 0; i < d; i++) {
      shape[i] = space.getDimension(i) / counts[i];
    }
  }

  public GBounds getGBounds(IndexSpaceID pid) {
    int d = dim();
    float[] lower = new float[d];
    float[] upper = new float[d];
    float[] spaceLower = space.getLowerArray();
    float[] spaceUpper = space.getUpperArray();
    int[] plower = partitioningBounds.getLowerArray();
    for (int i = 0; i < d; i++) {
      int k = pid.getCoord(i) - plower[i];
      lower[i] = spaceLower[i] + k * shape[i];
      upper[i] = (k == counts[i] - 1) ? spaceUpper[i] : spaceLower[i] + (k + 1) * shape[i];
    }
    return new GBounds(lower, upper);
  }

  public IndexSpaceID map(Point p) {
    if (!space.contains(p)) {
      return null;
    }
    int d = dim();
    int[] coords = new int[d];
    for (int i = 0; i < d; i++) {
      coords[i] = tile(i, p.getCoord(i));
    }
    return new IntegerIndexSpaceID(coords);
  }

  public ISBounds map(GBounds b) {
    if (!space.intersects(b)) {
      return null;
    }
    int d = dim();
    float[] lower = b.getLowerArray();
    float[] upper = b.getUpperArray();
    int[] lowerTiles = new int[d];
    int[] upperTiles = new int[d];
    for (int i = 0; i < d; i++) {
      lowerTiles[i] = tile(i, lower[i]);
      upperTiles[i] = tile(i, upper[i]);
    }
    return new ISBounds(lowerTiles, upperTiles);
  }

  /**
   * @return the id along axis i of the tile holding coordinate x, clamped to the grid.
   **/
  private int tile(int i, float x) {
    int k = (int) Math.floor((x - space.getLowerArray()[i]) / shape[i]);
    k = Math.max(0, Math.min(counts[i] - 1, k));
    // The division may round across a tile edge; the edges of getGBounds decide.
    if (k > 0 && x < edge(i, k)) {
      k--;
    }
    else if (k < counts[i] - 1 && x >= edge(i, k + 1)) {
      k++;
    }
    return k + partitioningBounds.getLowerArray()[i];
  }

  /**
   * @return the lower edge of tile k along axis i.
   **/
  private float edge(int i, int k) {
    return space.getLowerArray()[i] + k * shape[i];
  }
}
