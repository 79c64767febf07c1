/*
 * Abstract source of support bounds for a point of the original data.
 */
package error;

import edu.lormedex.sdb.datasource.ISBounds;

public abstract class Support
{
  public abstract ISBounds supportForOrigPoint(int dim, int[] point);
}
