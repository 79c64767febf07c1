package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.RecordDescriptor;

/**
 * A source of cells: cell i along each axis spans points i and i+1 of its
 * point data. DataCollection supplies the first two members.
 */
public interface CellIndexable {

  /**
   * @return the record descriptor of the points of the cells.
   */
  public RecordDescriptor getRecordDescriptor();

  /**
   * @return a copy of the bounds of the cells.
   */
  public ISBounds copyBounds();

  /**
   * Fill a UR-CellBlock with the points of the cells b, at the cell resolution res.
   *
   * @param ublock the URCellBlock that receives the point block.
   * @param b the bounds of the cells.
   * @param res the cell bounds of the resolution.
   */
  public void urCellBlock(DataBlock ublock, ISBounds b, ISBounds res);
}
