package edu.lormedex.sdb.common;

import edu.lormedex.sdb.datasource.DataSource;
import edu.lormedex.sdb.datasource.DataSourceCollection;
import edu.lormedex.sdb.lattice.LatticeCollection;
import edu.lormedex.sdb.mdb.DBIF;
import edu.lormedex.sdb.mdb.URL;

import java.util.Hashtable;

/**
 * A WorkSpace contains all state that exists within the SDB, especially any that
 * might change. A WorkSpace is just a Collection of DataSources. The 
 * WorkSpace encapsulates a TypeTable, which is a table of type names with
 * integer type codes.
 *
 */
public class WorkSpace {
    private String name;
    private DataSourceCollection dsCollection;
    private LatticeCollection latticeCollection;
    /**
     * Maps data source names to other WorkSpaces that getURL delegates to.
     */
    private Hashtable lookUpTable = new Hashtable();
    private TypeTable types;

    private DBIF dbConnection;
    private URL url;

    /**
     * Constructs a WorkSpace from a URL for a metadata database connection,
     * which gets opened when the WorkSpace is constructed.
     *
     */
    public WorkSpace(URL url) {
	// url.dbName becomes the name that WorkSpaceManager registers this WorkSpace under.
	this.name = new String(url.dbName);
	this.url = url;
	types = new TypeTable();
	dsCollection = new DataSourceCollection();
	latticeCollection = new LatticeCollection();
	// If opening fails, dbConnection stays null. getURL, loadDS and loadFully all check for null
	// and then act as if there is no database.
	try {
	    dbConnection = DBIF.open(url);
	} catch (Exception e) {
	    new MetaDataBaseError(0, "Error opening metadata database in Workspace(String, URL).");
	}
    }

    /**
     * Constructs a WorkSpace with the given name.
     * A new TypeTable and DataSourceCollection are also created.
     *
     */
    public WorkSpace(String name) {
	// The name-only constructors never open a database, so dbConnection and url stay null.
	this.name = new String(name);
	types = new TypeTable();
	dsCollection = new DataSourceCollection();
	latticeCollection = new LatticeCollection();
    }

    /**
     * Constructs a WorkSpace from a given TypeTable.
     *
     * @param t, The TypeTable that will provide the type codes
     * for the WorkSpace. It is kept by reference.
     *
     */
    public WorkSpace(String name, TypeTable t) {
	this.name = new String(name);
	// The TypeTable is kept by reference, so types inserted elsewhere appear here too.
	this.types = t;
	dsCollection = new DataSourceCollection();
	latticeCollection = new LatticeCollection();
    }

    /**
     * Constructs a WorkSpace from a given DataSourceCollection.
     * A fresh TypeTable is created for the WorkSpace.
     *
     * @param collection, The DataSourceCollection that constitutes the
     * WorkSpace. It is kept by reference.
     *
     */
    public WorkSpace(String name, DataSourceCollection collection) {
	this.name = new String(name);
	types = new TypeTable();
	dsCollection = collection;
	latticeCollection = new LatticeCollection();
    }

    /**
     * Constructs a WorkSpace out of the given DataSourceCollection and
     * TypeTable.
     *
     * @param collection The DataSourceCollection for the WorkSpace.
     *
     * @param t The TypeTable that encodes this WorkSpace's data types.
     * Both collection and t are kept by reference.
     *
     */
    public WorkSpace(String name, DataSourceCollection collection, 
		     TypeTable t) {
	this.name = new String(name);
	this.types = t;
	dsCollection = collection;
	latticeCollection = new LatticeCollection();
    }


    /**
     * Fetches this WorkSpace's DataSourceCollection.
     *
     * @return The DataSourceCollection for the WorkSpace.
     *
     */
    public DataSourceCollection getDSCollection() {
	return dsCollection;
    }

    /**
     * Fetches this WorkSpace's LatticeCollection.
     *
     * @return The LatticeCollection for the WorkSpace.
     *
     */
    public LatticeCollection getLatticeCollection() {
	return latticeCollection;
    }

    /**
     * Fetches this WorkSpace's TypeTable.
     *
     * @return The TypeTable for the WorkSpace.
     *
     */
    public TypeTable getTypeTable() {
	return types;
    }

    public String getName() {
	return this.name;
    }

    public DBIF getDBConnection() {
	return dbConnection;
    }


    /**
     * The delegation table is checked first, and a delegate answers recursively through its own
     * table. Only a name found in this WorkSpace's own database returns this.url. Otherwise the
     * result is null.
     */
    public URL getURL(String name) {
	WorkSpace ws = (WorkSpace) lookUpTable.get(name);

	if (ws == null) { // not delegated; check this WorkSpace's own database
	    if (dbConnection != null && dbConnection.isDSNameUsed(name))
		return this.url;
	    return null;
	} else {
	    return ws.getURL(name); // recursive call
	}
    } // End of getURL

    public void addWorkSpace(String name, WorkSpace ws) {
	// A null WorkSpace is ignored. A second WorkSpace under the same name replaces the first.
	if (ws != null) {
	    lookUpTable.put(name, ws);
	}
    }

    /**
     * Returns null when there is no database connection.
     */
    public DataSource loadDS(String name) throws Exception {
	DataSource ws = null;
	if (dbConnection != null) {
	    ws = dbConnection.loadDS(name, this);
	}
	return ws;
    }

    /**
     * Does nothing when there is no database connection.
     */
    public void loadFully() throws Exception {
	if (dbConnection != null) {
	    dbConnection.loadWorkSpace(this);
	}
    }

}
