package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.common.Values;

/**
 * @brief A DataBlock that stands for another one, which is loaded by
 * loadData() on first use; data requests are passed on to it. While no data
 * can be loaded (loadData() gives null), reads give null and copies and
 * writes do nothing.
 */
public abstract class DataBlockProxy extends DataBlock {

  private DataBlock block = null;
  private boolean loaded = false;

  protected DataBlockProxy() {
    super();
  }

  public DataBlockProxy(ISBounds isb, RecordDescriptor recordDesc) {
    super(isb, recordDesc);
  }

  public DataBlockProxy(ISBounds isb, RecordDescriptor recordDesc,
                        AxisOrdering ordering) {
    super(isb, recordDesc, ordering);
  }

  /**
   * @return the DataBlock this proxy stands for, or null if there is none.
   */
  protected abstract DataBlock loadData();

  /**
   * @return the loaded DataBlock, loading it on the first call.
   */
  protected final DataBlock getData() {
    if (!loaded) {
      block = loadData();
      loaded = true;
    }
    return block;
  }

  public void datum(Datum dtm, IndexSpaceID did, FieldIDMapper fmap) {
    DataBlock b = getData();
    if (b != null) {
      b.datum(dtm, did, fmap);
    }
  }

  public void setDatum(IndexSpaceID isid, Datum d) {
    DataBlock b = getData();
    if (b != null) {
      b.setDatum(isid, d);
    }
  }

  public void subblock(DataBlock dstBlock, ISBounds dstBounds, ISBounds srcBounds) {
    DataBlock b = getData();
    if (b != null) {
      b.subblock(dstBlock, dstBounds, srcBounds);
    }
  }

  public void subblock(DataBlock dstBlock, ISBounds dstBounds, ISBounds srcBounds,
                       FieldIDMapper fmap) {
    DataBlock b = getData();
    if (b != null) {
      b.subblock(dstBlock, dstBounds, srcBounds, fmap);
    }
  }

  public Values getValues() {
    DataBlock b = getData();
    return (b == null) ? null : b.getValues();
  }
}
