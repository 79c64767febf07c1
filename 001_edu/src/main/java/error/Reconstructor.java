/*
 * Contract for rebuilding data at a given resolution from low-res data into a supplied block.
 */
package error;

import edu.lormedex.sdb.datasource.DataBlock;
import edu.lormedex.sdb.datasource.DataCollection;
import edu.lormedex.sdb.datasource.ISBounds;

public interface Reconstructor
{
  DataBlock reconstruct(DataCollection lowData, ISBounds lowBounds,
                        int resolution, DataBlock recData, ISBounds recBounds);
}
