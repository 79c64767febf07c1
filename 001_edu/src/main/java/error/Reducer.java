package error;

import edu.lormedex.sdb.datasource.DataBlock;
import edu.lormedex.sdb.datasource.DataCollection;
import edu.lormedex.sdb.datasource.ISBounds;

/**
 * A Reducer reduces a data collection to a lower resolution and maps
 * bounds between the input and the reduced result.
 */
public interface Reducer
{
    /**
     * MREBuilder allocates reduced blocks from resultSize and maps an input window to positions in
     * the reduced block with resultInData.
     */
    public ISBounds resultBounds(ISBounds inBounds);
    public ISBounds resultSize(ISBounds inBounds);
    public ISBounds resultInData(ISBounds inBounds);

  public DataBlock reduce(DataCollection source);
  public DataBlock reduce(DataCollection source, DataBlock dest);
  public DataBlock reduce(DataCollection source, ISBounds bounds);
  public DataBlock reduce(DataCollection source, ISBounds bounds, DataBlock dest);
} ;
