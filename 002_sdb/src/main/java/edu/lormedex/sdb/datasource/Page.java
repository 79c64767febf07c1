package edu.lormedex.sdb.datasource;

/**
 * A simple class to hold a {@link DataBlock} and a
 * a page index into the {@link edu.lormedex.sdb.datasource.PagedDataSource}'s
 * page grid.
 * Pages which currently have a {@link DataBlock} associated with them
 * are part of the LRU list of a {@link edu.lormedex.sdb.datasource.PagedDataSource}.
 *
 */
public class Page
{
  /**
   * Constructor
   * @param block     the {@link DataBlock}.
   * @param pageIndex the page grid index.
   */
  public Page(final DataBlock block, final int pageIndex)
  {
    // The block may be null. PagedDataSource uses such a page as the list header.
    dataBlock = block;
    // Reassigned when an evicted page is reused for another grid slot.
    this.pageIndex = pageIndex;
  }

  /**
   * Gets the data block associated with this page.
   *
   * @return the {@link DataBlock}.
   */
  DataBlock getDataBlock()
  {
    return dataBlock;
  }

  /** The {@link DataBlock}. */
  private DataBlock dataBlock;

  /** The page grid index. */
  int pageIndex;

  /** Reference for LRU list. */
  Page next;

  /** Reference for LRU list. */
  Page previous;
}
