/*
 * An abstract DataBlock for cells that adds no state or methods; each constructor passes its
 * arguments straight on to DataBlock.
 */
package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.RecordDescriptor;

/**
 * A DataBlock whose elements are cells.
 */
public abstract class CellBlock extends DataBlock {

  public CellBlock() {
    super();
  }

  public CellBlock(ISBounds isb, AxisOrdering ordering, RecordDescriptor recordDesc) {
    // DataBlock takes the ordering after the record descriptor, so the last two arguments swap
    // places here.
    super(isb, recordDesc, ordering);
  }

  public CellBlock(ISBounds isb, RecordDescriptor recordDesc) {
    super(isb, recordDesc);
  }

  public CellBlock(DataBlock b) {
    super(b);
  }
}
