package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.Values;

/**
 * A DataSource of another metadata database, stored in this one under an
 * alias name. getName() is the name in the other database. All data calls go
 * to the referenced source.
 */
public class AliasDataSource extends DataSource {

	protected DataSource reference;
	protected String aliasName;
	protected String dbName;

	/**
	 * @param origin the name of the source in its own database
	 * @param alias the name it is stored under in this database
	 * @param dbName the name of the database that holds it
	 * @param ds the source loaded from that database
	 */
	public AliasDataSource(String origin, String alias, String dbName, DataSource ds) {
		super(origin, ds.getRecordDescriptor(), ds.getBounds());
		aliasName = alias;
		this.dbName = dbName;
		reference = ds;
	}

	public String getAliasName() {
		return aliasName;
	}

	public String getDBName() {
		return dbName;
	}

	public DataSource getDataSource() {
		return reference;
	}

	@Override
	public void activate() { super.activate(); reference.activate(); }

	@Override
	public void deactivate() { super.deactivate(); reference.deactivate(); }

	@Override
	public void datum(Datum dtm, IndexSpaceID did) {
		reference.datum(dtm, did);
	}

	@Override
	public void datum(Datum dtm, IndexSpaceID did, FieldIDMapper mp) {
		reference.datum(dtm, did, mp);
	}

	@Override
	public void subblock(DataBlock theBlock, ISBounds dstBounds, ISBounds srcBounds) {
		reference.subblock(theBlock, dstBounds, srcBounds);
	}

	@Override
	public void subblock(DataBlock theBlock, ISBounds dstBounds, ISBounds srcBounds, FieldIDMapper mp) {
		reference.subblock(theBlock, dstBounds, srcBounds, mp);
	}

	@Override
	public Values getValues() {
		return reference.getValues();
	}
}
