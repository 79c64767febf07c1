package error;

/**
 * Map an N-dimensional point to a position (and presumably an
 * error value). The (converted) position suports the error data
 * structure that supports a request for nearby error values.
 */
public interface Mapper
{
  // return in the specified array
  public float[] map(int[] coords, float[] dest);

  // return in a new array.
  public float[] map(int[] coords);

}
