package edu.lormedex.sdb.datasource;

/**
 * @brief A DataSource whose elements are cells.
 */
public abstract class CellDataSource extends DataSource implements CellIndexable {

  /**
   * A cell source without a name, bounds or record descriptor; subclasses set them.
   */
  public CellDataSource() {
    super((String)null);
  }

  /**
   * Takes the name, record descriptor and bounds of the DataSource.
   */
  public CellDataSource(DataSource ds) {
    super(ds);
  }
}
