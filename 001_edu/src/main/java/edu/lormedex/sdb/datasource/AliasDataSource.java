package edu.lormedex.sdb.datasource;

/**
 * A DataSource of another metadata database, stored in this one under an
 * alias name. getName() is the name in the other database. All data calls go
 * to the referenced source.
 */
public class AliasDataSource extends ForeignReferenceDataSource {

	protected String aliasName;

	/**
	 * @param origin the name of the source in its own database
	 * @param alias the name it is stored under in this database
	 * @param dbName the name of the database that holds it
	 * @param ds the source loaded from that database
	 */
	public AliasDataSource(String origin, String alias, String dbName, DataSource ds) {
		super(origin, dbName, ds);
		aliasName = alias;
	}

	public String getAliasName() {
		return aliasName;
	}
}
