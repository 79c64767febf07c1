package error;

/**
 * Given an N-dimensional point in the index space, return
 * the position of the mapped point in a 3-dimensional metric
 * space.
 *
 * This is cheap to compute.
 */
public class ISMapper implements Mapper
{
  /**
   * ans must have at least coords.length entries; entries past that are left unchanged.
   */
  public float[] map(int[] coords, float[] ans)
  {
    // first convert to float
    for (int i=0; i<coords.length; i++)
      ans[i] = coords[i];

    return ans;
  }

  public float[] map(int[] coords)
  {
    // coords may have at most 3 entries; the missing ones stay 0.
    return map(coords, new float[3]);
  }
}
