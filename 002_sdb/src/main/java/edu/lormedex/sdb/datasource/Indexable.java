package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.RecordDescriptor;

/**
 * Anything whose records can be read point by point over an index space: the members the
 * caches and approximators use of their source. DataCollection implements it.
 */
public interface Indexable {

	public int dim();

	public ISBounds copyBounds();

	public ISBounds getBounds();

	public int getNumAttributes();

	public RecordDescriptor getRecordDescriptor();

	/**
	 * copy the record at did into dtm
	 */
	public void datum(Datum dtm, IndexSpaceID did);
}
