package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;

import java.util.logging.Level;

/**
 * The Paged Data Source provides semi-random access to another data source
 * through a caching system.
 */
public class PagedDataSource
  {
  /**
   * Constructs a PagedDataSource which is associated with the specified
   * {@link DataSource}.
   *
   * @param dataSource the {@link DataSource} to be
   * associated with this {@link PagedDataSource}.
   */
  public PagedDataSource(final DataSource dataSource)
    {
    super();
    this.dataSource = dataSource;
    // The header is a sentinel with no block, and the list is circular. A header linked to itself
    // means the list is empty. header.next is the newest page and header.previous the oldest.
    lruListHeader = new Page(null, 0);
    lruListHeader.next = lruListHeader;
    lruListHeader.previous = lruListHeader;
    }

  /**
   * Gets the {@link DataSource} associated with this
   * {@link PagedDataSource}.
   *
   * @return the associated {@link DataSource}.
   */
  public DataSource getDataSource()
    {
    return dataSource;
    }

  /**
   * Sets the memory used to cache pages.
   *
   * @param memory the memory to be used for memory paging.
   */
  public void setMemory(long memory)
    {
    // Requests above 80% of the heap's current free memory are lowered without notice. With 100 MB
    // free, the cap is 80 MB.
    final long safeMemory =
      (long) (Runtime.getRuntime().freeMemory() * 0.80);
    if (safeMemory < memory)
      {
      memory = safeMemory;
      }
    this.memory = memory;
    }

  /**
   * Gets the memory used to cache pages.
   *
   * @return Gets the memory allocated for the page cache.
   */
  public long getMemory()
    {
    return memory;
    }

  /**
   * Sets the page size.
   *
   * @param dimensions the page dimensions.
   */
  public void setPageSize(final IndexSpaceID dimensions)
    {
    pageDimensions = dimensions;
    }

  /**
   * Gets the page size.
   *
   * @return the dimensions of a page.
   */
  public IndexSpaceID getPageSize()
    {
    return pageDimensions;
    }

  /**
   * Activates the data source. Depending on the parameters set in
   * {@link #setPageSize(IndexSpaceID)}, {@link #setMemory(long)} and
   * {@link #getDataSource()}, the cache will be allocated.
   * This {@link PagedDataSource} may be used after this call completes.
   *
   * @return true if the data source can be activated, false
   * if it cannot be activated.
   */
  public boolean activate()
    {
    final ISBounds dataSourceBounds = dataSource.getBounds();
    final IndexSpaceID lb = dataSourceBounds.getDimensions();
    // The byte size of the datum at the lower corner is taken to be the size of every datum.
    final int boundsBytes = dataSource.datum(dataSourceBounds
        .getLower()).byteSize();
    int dataSourcePageCount = 1;
    int pageBytes = boundsBytes;
    dataSourcePages = new IntegerIndexSpaceID(lb, 0);
    for (int i = 0; i < lb.dim(); i += 1)
      {
      // Rounded up so a partial page at the end of an axis still gets a slot. An axis of 100 with
      // pages of 30 gives 4 pages.
      final int dim = (int) Math.ceil(1.0 * lb.getCoord(i) /
                                              pageDimensions.getCoord(i));
      dataSourcePages.setCoord(i, dim);
      dataSourcePageCount *= dataSourcePages.getCoord(i);
      pageBytes *= pageDimensions.getCoord(i);
      }
    // The memory left after one reference per grid slot, divided by the page bytes plus a fixed
    // per-page allowance. With memory 1,000,000, 100 grid pages and 8192-byte pages: (1,000,000 -
    // 400) / 8276 = 120 pages.
    maxMemoryPageCount = (int) (
      (memory - dataSourcePageCount * (long) REFERENCE_SIZE)
      / (pageBytes + PAGE_PAYLOAD));
    // If not even one page fits, the state is reset and pages stays null, so datum() reads
    // straight from the source.
    if (maxMemoryPageCount <= 0)
      {
      memory = 0;
      pages = null;
      pageReplace = 0;
      pageHit = 0;
      memoryPageCount = 0;
      lruListHeader.next = lruListHeader;
      lruListHeader.previous = lruListHeader;
      return false;
      }
    SliceUtil.logger.fine("\nmemory=" + memory
                + "\ndataSourcePageCount=" + dataSourcePageCount
                + "\nmaxMemoryPageCount=" + maxMemoryPageCount);
    pages = new Page[dataSourcePageCount];
    memoryPageCount = 0;
    lruListHeader.next = lruListHeader;
    lruListHeader.previous = lruListHeader;
    return true;
    }

  /**
   * Gets the datum at the given index.
   * A cache miss may occur with this operation.
   *
   * @param indexSpaceID the index.
   *
   * @return the {@link Datum} at the given index.
   */
  public Datum datum(final IndexSpaceID indexSpaceID)
    {
    // Before activate(), or after it fails, there is no cache and every read goes to the source.
    if (pages == null)
      {
      return dataSource.datum(indexSpaceID);
      }
    final IndexSpaceID pageId = pageId(indexSpaceID);
    final int pageIndex = pageIndex(pageId);
    final ISBounds pageBounds = pageBounds(pageId);
    // Rewrites the caller's index in place into page-local coordinates, which the block lookup
    // below needs. It must come after pageId() and pageBounds(), which read the global
    // coordinates.
    dataSourceToPageId(indexSpaceID, pageBounds);
    if (pages[pageIndex] == null)
      {
      // New pages are allocated until the limit is reached; after that the oldest page is reused.
      if (memoryPageCount < maxMemoryPageCount)
        {
        pages[pageIndex] =
          new Page(dataSource.subblock(pageBounds), pageIndex);
        addFirst(pages[pageIndex]);
        ++memoryPageCount;
        if (SliceUtil.logger.isLoggable(Level.FINE) && memoryPageCount % 1000 == 0)
          {
          SliceUtil.logger.fine("\nmemoryPageCount=" + memoryPageCount);
          }
        }
      else
        {
        // The tail page is evicted. Its old slot is cleared before the new slot takes it, and its
        // DataBlock is refilled rather than reallocated.
        final Page lruPage = lruListHeader.previous;
        pages[lruPage.pageIndex] = null;
        pages[pageIndex] = lruPage;
        lruPage.pageIndex = pageIndex;
        remove(lruPage);
        addFirst(lruPage);
        dataSource.subblock(lruPage.getDataBlock(), pageBounds);
        ++pageReplace;
        if (SliceUtil.logger.isLoggable(Level.FINE) && pageReplace % 1000 == 0)
          {
          SliceUtil.logger.fine("\npageReplace=" + pageReplace);
          }
        }
      }
    else
      {
      // A hit does not move the page within the list, so the tail is the page loaded or reloaded
      // longest ago.
      ++pageHit;
      }
    return pages[pageIndex].getDataBlock().datum(indexSpaceID);
    }

  /**
   * Returns the number of cache hits.
   *
   * @return The number of page hits.
   */
  public int getPageHit()
    {
    return pageHit;
    }

  /**
   * Returns the number of pages currently loaded into the data cache.
   *
   * @return The number of pages loaded.
   */
  public int getPageLoad()
    {
    return memoryPageCount;
    }

  /**
   * Returns the number of cache misses.
   *
   * @return The number of page replacements.
   */
  public int getPageReplace()
    {
    return pageReplace;
    }

  /**
   * Converts an index space coordinate to a page coordinate
   *
   * @param indexSpaceID the index space coordinate.
   * @param pageBounds the page bounds.
   */
  private void dataSourceToPageId(final IndexSpaceID indexSpaceID,
                                  final ISBounds pageBounds)
    {
    for (int i = 0; i < indexSpaceID.dim(); i += 1)
      {
      indexSpaceID.setCoord(i,
        indexSpaceID.getCoord(i) - pageBounds.getLower(i));
      }
    }

  /**
   * Converts a page ID to a page index.
   *
   * @param pageID the page id.
   *
   * @return the page index.
   */
  private int pageIndex(final IndexSpaceID pageID)
    {
    int pageIndex = 0;
    int mult = 1;
    // The last axis varies fastest. In a 3x4 grid, page (2,1) has index 1 + 2*4 = 9.
    for (int i = dataSourcePages.dim() - 1; i >= 0; i -= 1)
      {
      pageIndex += pageID.getCoord(i) * mult;
      mult *= dataSourcePages.getCoord(i);
      }
    return pageIndex;
    }

  /**
   * Gets the bounds of the page associated with the page id.
   *
   * @param pageId the page id.
   *
   * @return an {@link ISBounds} which indicates the bounds of the page.
   */
  private ISBounds pageBounds(final IndexSpaceID pageId)
    {
    final int dim = pageId.dim();
    final ISBounds bounds = new ISBounds(dim);
    for (int i = 0; i < dim; i += 1)
      {
      final int pageCoord = pageId.getCoord(i);
      final int pageSize = pageDimensions.getCoord(i);
      // Page 2 with a size of 30 covers 60..89. The last page on an axis may extend past the data
      // bounds.
      final int lb = pageCoord * pageSize;
      bounds.setLower(i, lb);
      bounds.setUpper(i, lb + pageSize - 1);
      }
    return bounds;
    }

  /**
   * Gets the page id associated with the given index.
   *
   * @param indexSpaceID the index.
   *
   * @return the {@link IndexSpaceID} for which this data element is
   * located.
   */
  private IndexSpaceID pageId(final IndexSpaceID indexSpaceID)
    {
    final IndexSpaceID pageId = new IntegerIndexSpaceID(pageDimensions, 0);
    for (int i = 0; i < pageDimensions.dim(); i += 1)
      {
      // Integer division, for non-negative coordinates: 65 / 30 puts 65 in page 2.
      pageId.setCoord(i, indexSpaceID.getCoord(i) /
                                 pageDimensions.getCoord(i));
      }
    return pageId;
    }

  /**
   * Removes the data block from the LRU list.
   *
   * @param page the page to be removed.
   */
  private void remove(final Page page)
    {
    // Only the neighbours are relinked; the page's own links are left as they were and are reset
    // by addFirst().
    page.previous.next = page.next;
    page.next.previous = page.previous;
    }

  /**
   * Inserts the page as the first item in the LRU list.
   *
   * @param page the page to be most recently used.
   */
  private void addFirst(final Page page)
    {
    // header.next is read before it is overwritten, so the old first page ends up second.
    page.next = lruListHeader.next;
    page.previous = lruListHeader;
    lruListHeader.next.previous = page;
    lruListHeader.next = page;
    }

  /** The associated data source. */
  private DataSource dataSource;

  /** The page grid dimensions.*/
  IndexSpaceID dataSourcePages;
  
  /** The available memory. */
  private long memory;

  /** The maximum number of pages which can be loaded into memory. */
  private int maxMemoryPageCount;
  
  /** The current number of pages which are loaded into memory. */
  private int memoryPageCount;

  /** The pages which are available */
  private Page[] pages;

  /** The page dimensions. */
  private IndexSpaceID pageDimensions;

  /** The LRU list header. */
  private Page lruListHeader;

  /** The number of page "hits". */
  private int pageHit;

  /** The number of page replacements. */
  private int pageReplace;

  /**
   * REFERENCE_SIZE is counted per grid slot and PAGE_PAYLOAD per loaded page in the estimate made
   * by activate().
   */
  private static final int REFERENCE_SIZE = 4;
  private static final int PAGE_PAYLOAD = 84;

  }
