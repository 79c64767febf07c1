/*
 * Stores the metadata of a workspace's data sources in relational tables over JDBC and rebuilds
 * sources from those tables; subclasses supply driver registration and a connection() that puts an
 * open Connection into the shared field c. Writing runs writeWorkSpace or writeDS, then init,
 * which reads the current maximum ids, then add, which dispatches on the kind of source to helpers
 * inserting DataSource, PhysicalDS, AxisOrdering, Bounds, Record, Type, Range, Component,
 * AttributeProjection and DSMapping rows. Reading runs loadWorkSpace or loadDS, then getDS, which
 * rebuilds each source from those rows and resolves alias and foreign references through other
 * workspaces. The id counters, the type table t, the statement s and the connection c are fields
 * shared by all helpers, so each public entry point sets the workspace and opens c before any
 * helper runs. Instances are pooled per database name with a reference count kept by open and
 * detach.
 */
package edu.lormedex.sdb.mdb;

import edu.lormedex.sdb.common.AttributeDescriptor;
import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.MetaDataBaseError;
import edu.lormedex.sdb.common.RangedType;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.common.TypeTable;
import edu.lormedex.sdb.common.UserType;
import edu.lormedex.sdb.common.WorkSpace;
import edu.lormedex.sdb.common.WorkSpaceManager;
import edu.lormedex.sdb.datasource.AliasDataSource;
import edu.lormedex.sdb.datasource.AttributeJoinDataSource;
import edu.lormedex.sdb.datasource.AttributeOrderBFDS;
import edu.lormedex.sdb.datasource.AxisOrdering;
import edu.lormedex.sdb.datasource.BinaryFileDataSource;
import edu.lormedex.sdb.datasource.BlockedDataSource;
import edu.lormedex.sdb.datasource.ComponentInfo;
import edu.lormedex.sdb.datasource.CompositeDataSource;
import edu.lormedex.sdb.datasource.DataSource;
import edu.lormedex.sdb.datasource.DataSourceCollection;
import edu.lormedex.sdb.datasource.FDLDescriptor;
import edu.lormedex.sdb.datasource.ForeignReferenceDataSource;
import edu.lormedex.sdb.datasource.ISBounds;
import edu.lormedex.sdb.datasource.ISIDMapper;
import edu.lormedex.sdb.datasource.IndexSpaceID;
import edu.lormedex.sdb.datasource.IntegerIndexSpaceID;
import edu.lormedex.sdb.datasource.PhysicalDataSource;
import edu.lormedex.sdb.datasource.PointOrderBFDS;
import edu.lormedex.sdb.datasource.TextFileDataSource;
import edu.lormedex.sdb.datasource.VRDataSource;

import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Subclasses implement registration() and connection(); the no-argument constructor leaves myUrl
 * unset.
 */
public abstract class DBIF{

    /**
     * Values of URL.dbType; open builds a MySQLDBIF for MYSQL and an OracleDBIF for ORACLE.
     */
    public static final int MYSQL = 0;
    public static final int ORACLE = 1;
    public static final int POSTGRE = 2;
    /**
     * Type ids up to this value are kept apart from user types: fillTypeTable skips them and init
     * starts new type ids above it.
     */
    private static final int BaseType = 31;

    /**
     * Connection parameters given to the constructor; createDB reads its user name and password.
     */
    protected URL myUrl;
    protected String localhost;
    protected String dbUrl;
    protected String driver;

    /**
     * Highest ids written so far in DataSource, Bounds, Record, Type and AttributeProjection. init
     * loads them from the table maxima and each add helper pre-increments the one it uses, so they
     * hold meaningful values only after init within the same write.
     */
    long dsID;
    long boundsID;
    long recordID;
    long typeID;
    long attributeProjectionID;
    /**
     * Workspace of the current load or write; addALDS and addFRDS ask it for the referenced
     * database URL, and getDS registers referenced workspaces on it.
     */
    WorkSpace currentWorkSpace;

    /**
     * Type table of currentWorkSpace; addToType and addToRange look user types up in it, and
     * getRecordDescriptor inserts the types it rebuilds.
     */
    TypeTable t;
    /**
     * Reused by every helper: each one creates a fresh Statement here and closes it, and c is
     * replaced by each connection() call.
     */
    Statement s;
    Connection c;

    /**
     * When true, most helpers echo their SQL to standard error.
     */
    boolean verbose = false;
    /**
     * Number of open calls on this instance not yet matched by detach.
     */
    int counter = 0;

    /**
     * Registry of shared instances keyed by database name, filled by open and emptied by detach.
     */
    public static Hashtable<String, DBIF> DBIFList = new Hashtable<String, DBIF>();

	public DBIF(){
    } 
    
    /**
     * Only probes the database: registers the driver, opens a connection and closes it again. Each
     * exception type is reported by constructing a MetaDataBaseError with code 1 and its own
     * message; the object is created either way.
     */
    public DBIF(URL url){

		myUrl = url;

		try{
			registration();
			connection();	
			c.close();
		}catch(SQLException s){
			new MetaDataBaseError(1, "can't make a connection to database " + myUrl.dbName);
		}catch (ClassNotFoundException c){
			new MetaDataBaseError(1, "can't find mysql driver");
		}catch(java.net.UnknownHostException h){
			new MetaDataBaseError(1, "host of database is unknown");
		}catch(Exception e){
			new MetaDataBaseError(1, e.getMessage());
        } finally {
            // Closes again after a failure; closing an already closed JDBC connection has no
            // effect.
            if ( c != null){
                try{
                    c.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Subclass hook the constructor calls before connection(); its ClassNotFoundException and
     * UnknownHostException get their own error messages.
     */
    abstract void registration() throws ClassNotFoundException, 
                                    java.net.UnknownHostException,
                                    SQLException, Exception; 
    /**
     * Must open a connection and store it in c; every caller reads c right after this returns.
     */
    abstract void connection() throws SQLException;

    /**
     * Connects to the MySQL server without selecting a database, with host and port from the
     * system properties sdb.db.host and sdb.db.port (defaults localhost and 3306), and issues
     * CREATE DATABASE. Errors are only printed.
     */
    protected void createDB(String dbName){

	    String newdbUrl = "jdbc:mysql://" + System.getProperty("sdb.db.host", "localhost") + ":"
	                      + System.getProperty("sdb.db.port", "3306") + "/";
	    String newdriver = "org.gjt.mm.mysql.Driver";

	    Connection conn = null;
	    try{
	        Class.forName(newdriver);
	        conn = DriverManager.getConnection(newdbUrl, myUrl.userName,
		                                              myUrl.password);
		    Statement st = conn.createStatement();
		    // Backticks in the name are doubled so it stays one quoted identifier: a`b becomes
		    // `a``b`.
		    String query = "create database `" + dbName.replace("`", "``") + "`";
		    st.executeUpdate(query);
		    conn.close();
	    } catch (Exception e){
	        e.printStackTrace();
	    } finally {
	        if (conn != null){
	            try{
	                conn.close();
	            } catch (SQLException e) {
	                e.printStackTrace();
	            }
	        }
	    }
	}

    /**
     * On a registry miss a subclass instance is built from url.dbType and registered before
     * counting. Two opens of the same name return the same object with counter 2.
     */
    public static DBIF open(URL url) throws Exception{
	
        // Instances are shared by database name. The counter is raised on every open.
        DBIF tmp = (DBIF)DBIFList.get(url.dbName);
        if (tmp == null ){
            switch(url.dbType){
                case MYSQL:
                    tmp = (DBIF)new MySQLDBIF(url);
                    break;
                case ORACLE:
                    tmp = (DBIF) new OracleDBIF(url);
                default:
                    break;
            }
            DBIFList.put(url.dbName, (DBIF)tmp);
        }
        tmp.incrCounter();
        return tmp;
    }

    /**
     * Mirrors open: after two opens the first detach leaves the entry (count 1) and the second
     * removes it. A name not in the registry is ignored.
     */
    public static void detach(URL url){
        DBIF tmp = (DBIF)DBIFList.get(url.dbName);
        if (tmp != null) {
            tmp.decrCounter();
            if (tmp.isCounterZero())
                DBIFList.remove(url.dbName);
        }
    }

    private void incrCounter(){
        counter++;
    }

    private void decrCounter(){
        counter--;
    }

    private boolean isCounterZero(){
        if (counter == 0) return true;
        return false;
    }
	
    public URL getURL(){
        return myUrl;
    }


	/**
	 * Records url in the DBMapping table on a separate connection. A known name keeps its DBID; an
	 * unknown one gets max(DBID)+1, which is 1 on an empty table because the SQL max is NULL and
	 * is read as 0. A null name only reports an error.
	 */
	public void setDB(URL url){

	    long id = 0;
	    // The caller's connection (a write in progress) is given back at the end.
	    Connection outer = c;
	    if (url.dbName != null){
		
			try{
				connection();
		        String query = "select * from DBMapping where DBName = ?";
		        PreparedStatement pst = c.prepareStatement(query);
		        pst.setString(1, url.dbName);
		        ResultSet rs = pst.executeQuery();
		        // With several rows for one name the last DBID read wins.
		        while(rs.next()){
		            id = rs.getLong("DBID");
			        if (rs.wasNull()) id = 0;
		        }
		        pst.close();
		        if (id == 0){
		            s = c.createStatement();
		            query = "select max(DBID) as DBID from DBMapping";
		            rs = s.executeQuery(query);
		            while(rs.next()){
			            id = rs.getLong("DBID");
			            if(rs.wasNull()) id = 0;
		            }
		            id++;
		            s.close();
		            query = "insert into DBMapping values(?, ?, ?, ?, ?)";
		            pst = c.prepareStatement(query);
		            pst.setLong(1, id);
		            pst.setString(2, url.dbName);
		            pst.setString(3, url.userName);
		            pst.setString(4, url.password);
		            pst.setInt(5, url.dbType);
		            pst.executeUpdate();
		            pst.close();
		        } else{
		    	      // The update rewrites the whole row by its DBID, DBID included, so the
		    	      // latest user, password and type for a name replace the earlier ones.
		    	      query = "update DBMapping set DBID = ?, DBName = ?, UserName = ?, Password = ?, DBType = ? where DBID = ?";
		    	      pst = c.prepareStatement(query);
		    	      pst.setLong(1, id);
		    	      pst.setString(2, url.dbName);
		    	      pst.setString(3, url.userName);
		    	      pst.setString(4, url.password);
		    	      pst.setInt(5, url.dbType);
		    	      pst.setLong(6, id);
		    	      pst.executeUpdate();
		        }
		        c.close();
	        } catch (SQLException s) {
		        new MetaDataBaseError(1, "SQL error from setDB");
		    } finally {
                if ( c != null){
                    try{
                        c.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                // Restoring c lets addALDS and addFRDS call setDB in the middle of a write and
                // keep using the connection of that write.
                c = outer;
            }
	    } else  new MetaDataBaseError(1, "SQL error from setDB, DBName given is null");
	   
	}
	

    /**
     * Reads the DBMapping row for name into a new URL on a separate connection, restoring c so
     * getDS can call it mid-load. With no row, or after an SQL error, it falls through and returns
     * name with empty user and password and type 0, the MYSQL code.
     */
    public URL getUrlByDBName(String name){
		
		long id = 0;
		int type = 0;
		String user = "";
		String ps = "";
		// The caller's connection (a load in progress) is given back at the end.
		Connection outer = c;
		try{
			connection();
        	String query = "select * from DBMapping where DBName = ?";
        	PreparedStatement pst = c.prepareStatement(query);
        	pst.setString(1, name);
        	ResultSet rs = pst.executeQuery();
        	if (rs.next()){
	            id = rs.getLong("DBID");
	            // A null DBID is only reported; the row is still used.
	            if (rs.wasNull()) new MetaDataBaseError(1, "SQL error from getUrlByDBName, DBName given is not available" + id);
                name = rs.getString("DBName");
	            user = rs.getString("UserName");
                ps = rs.getString("Password");
                type = rs.getInt("DBType");
    	        pst.close();
                c.close();
                return new URL(name, user, ps, type);
            }
        } catch (SQLException s) {
	        new MetaDataBaseError(1, "SQL error from setDB");
	    } finally {
            if ( c != null){
                try{
                    c.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            c = outer;
        }
        return new URL(name, user, ps, type);
    }
	


    /**
     * t and currentWorkSpace are set before loading because getDS and getRecordDescriptor use
     * both. Sources whose names are already in the collection are skipped, so loading twice adds
     * nothing new.
     */
    public void loadWorkSpace(WorkSpace ws) throws Exception{

		currentWorkSpace = ws;
		try{
		    DataSourceCollection dsc = ws.getDSCollection();
		    TypeTable tt = ws.getTypeTable();
		    this.t = tt;
		    connection();
		    fillDSC(dsc);
		    c.close();
		}catch(SQLException s){
	        new MetaDataBaseError(1, "SQL error from loadWorkSpace");
		} finally {
            if ( c != null){
                try{
                    c.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
	}

    /**
     * Loads one source by name into ws. Returns null when ws already holds that name or when the
     * name is not stored; otherwise it returns the rebuilt source, which is also added to the
     * collection.
     */
    public DataSource loadDS(String name, WorkSpace ws) throws Exception{
    
		currentWorkSpace = ws;
        long id = 0;
        DataSource ds = null;
		
        try{
            DataSourceCollection dsc = ws.getDSCollection();
            TypeTable tt = ws.getTypeTable();
            this.t = tt;
            if (dsc.nameExists(name)){
                return null;
            }
            else {
                connection();
                id = getDSID(name);
                if ( id == 0){
                    new MetaDataBaseError(1, "SQL error from loadDS, the DataSouce with the given name " + name + " is not in database");
                    return null;
                } else {
                    // The id from getDSID is narrowed to int for getDS.
                    ds = getDS((int)id, dsc);
                    if (ds != null){
                        dsc.add(ds);
                    }
                }
            }
            c.close();
        }catch(SQLException s){
			new MetaDataBaseError(1, "SQL error from loadDS");
		} finally {
            if ( c != null){
                try{
                    c.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
		return ds;
	}

    /**
     * Auto-commit is turned off before init and the commit comes only after every source is
     * dumped; an SQLException skips the commit and goes straight to closing.
     */
    public void writeWorkSpace(WorkSpace ws){
    
		currentWorkSpace = ws;
		try{
            DataSourceCollection dsc = ws.getDSCollection();
            TypeTable tt = ws.getTypeTable();
            this.t = tt;
			connection();
			c.setAutoCommit(false);
            init();
		    dumpDSC(dsc);
		    c.commit();
            c.close();
		}catch(SQLException s){
	        new MetaDataBaseError(1, "SQL Error from writeWorkSpace");    
		} finally {
            if ( c != null){
                try{
                    c.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
	}

    /**
     * Adds one named source, and through add the sources it is built from, in a single transaction
     * like writeWorkSpace. A name already stored only reports an error.
     */
    public void writeDS(String name, WorkSpace ws){

		currentWorkSpace = ws;
		try{
            DataSourceCollection dsc = ws.getDSCollection();
            TypeTable tt = ws.getTypeTable();
            this.t = tt;
            DataSource ds;
            if ((ds = dsc.getDataSource(name)) == null) 
                new MetaDataBaseError(1, "Error from writeDS, the DataSource with name " + name + " is not in workspace");
		    connection();
		    c.setAutoCommit(false);
            init();
		    if (getDSID(ds.getName()) == 0 ) add(ds);
		    else new MetaDataBaseError(1, "SQL Error from writeDS, the DataSource with name " + ds.getName() + " is already in database");
		    c.commit();
            c.close();
		} catch(SQLException s){
	        new MetaDataBaseError(1, "SQL Error from writeWorkSpace");
		} finally {
            if ( c != null){
                try{
                    c.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
	}

	/**
	 * Runs every statement of Table.sql and then the Table.baseType inserts on one statement,
	 * committing once after both lists.
	 */
	public void createTable(){

	    try{
	        connection();
	        c.setAutoCommit(false);
	        s = c.createStatement();
	        for (int i = 0; i < Table.sql.length; i++){
		        System.err.println("------"+Table.sql[i]);
		        s.executeUpdate(Table.sql[i]);
	        }
	        System.out.println("Tables created");
	        for (int i = 0; i < Table.baseType.length; i++){
		        s.executeUpdate(Table.baseType[i]);
	        }
	        System.out.println("base types are inserted to Type table");
	        s.close();
	        c.commit();
            c.close();
	        
	    } catch(SQLException s){
		    new MetaDataBaseError(1, "SQL Error from create tables");
	    } finally {
            if ( c != null){
                try{
                    c.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs each statement of Table.drop in order and commits once at the end.
     */
    public void dropTable(){
	    try{
	        connection();
	        c.setAutoCommit(false);
	        s = c.createStatement();
	        for (int i = 0; i < Table.drop.length; i++){
		        s.executeUpdate(Table.drop[i]);
	        }
            System.out.println("Tables dropped");
	        s.close();
	        c.commit();
            c.close();
	    } catch(SQLException s){
		    new MetaDataBaseError(1, "SQL error from drop table");
	    } finally {
            if ( c != null){
                try{
                    c.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setVerbose(boolean b){
	    verbose = b;
	}

    /**
     * Rebuilds user types with ids above BaseType into tt over the current c. All Type rows are
     * read into lists first because closing s closes its ResultSet, and s is reused for the Range
     * queries. Lists: arr holds names, arrb base types, arrc RecordIDs and arrd TypeIDs.
     */
    void fillTypeTable(TypeTable tt) throws SQLException{

        ArrayList<String> arr = new ArrayList<String>();
	    ArrayList<String> arrb = new ArrayList<String>();
	    ArrayList<String> arrc = new ArrayList<String>();
	    ArrayList<String> arrd = new ArrayList<String>();

		String query = "select * from Type where TypeID > " + BaseType;
		if (verbose) System.err.println("query: "+query);
        s = c.createStatement();
    	ResultSet rs = s.executeQuery(query);
	    while (rs.next()){
	        arr.add(rs.getString(2));
	        arrb.add(rs.getString(3));
	        arrc.add(rs.getString(4));
            arrd.add(rs.getString(1));
	    }
	    s.close();

        for (int i = 0; i < arr.size(); i++){
            s = c.createStatement();
            int base = Integer.parseInt(arrb.get(i));
            int type = Integer.parseInt(arrd.get(i));
            s.close();
	        // A base of 11 marks a record type, rebuilt from the RecordID in column 4.
	        if (base == 11)
                 tt.insert(getRecordDescriptor(Long.parseLong(arrc.get(i)), (String)arr.get(i)));
            else {
                s = c.createStatement();
                query = "select * from `Range` where TypeID = " + type;
                rs = s.executeQuery(query);
                while(rs.next()){
                    double d1 = rs.getDouble(3);
                    double d2 = rs.getDouble(4);
                    // wasNull refers to the last column read, the maximum in column 4, which
                    // addToRange stores as NULL for a type without bounds; such a type becomes a
                    // plain UserType.
                    if (rs.wasNull())
                        tt.insert(new UserType((String)arr.get(i), base));
	                else
	    	            tt.insert(new RangedType((String)arr.get(i), base, d1, d2));
                }
                s.close();
            }
        }
    }

    /**
     * Writes each UserType of tt through addToType, which skips names already in the Type table.
     * Indices run from 1 to size, so tt.get is one-based here. init must run first, because
     * addToType draws new ids from typeID.
     */
    void dumpTypeTable(TypeTable tt) throws SQLException{

        for (int i = 0; i < tt.size(); i++){
            if (tt.get(i+1) instanceof UserType){
                UserType ut = (UserType)tt.get(i+1);
                addToType(ut.getName(), ut.getStorageType());
            }
        }
    }

	/**
	 * Loads each id counter with the current maximum of its table, 0 for an empty table, so the
	 * add helpers can pre-increment to the next free id.
	 */
	private void init() throws SQLException{
		s = c.createStatement();
		String query = "select max(DSID) as DSID from DataSource ";
		ResultSet rs = s.executeQuery(query);
		while(rs.next()){
		    dsID = rs.getLong("DSID");
		    if (rs.wasNull()) dsID = 0;
			if (verbose) System.err.println("current dsID "+dsID);
		}
		s.close();

		s = c.createStatement();
		query = "select max(BoundsID) as BoundsID from Bounds ";
		rs = s.executeQuery(query);
		while(rs.next()){
		    boundsID = rs.getLong("BoundsID");
		    if (rs.wasNull()) boundsID = 0;
		    if (verbose) System.err.println("current boundsID "+boundsID);
		}
		s.close();
	
		s = c.createStatement();
		query = "select max(RecordID) as RecordID from Record ";
		rs = s.executeQuery(query);
		while(rs.next()){
		    recordID = rs.getLong("RecordID");
		    if (rs.wasNull()) recordID = 0;
		    if (verbose) System.err.println("current recordID "+recordID);
		}
		s.close();

		s = c.createStatement();
		query = "select max(TypeID) as TypeID from Type ";
		rs = s.executeQuery(query);
		while(rs.next()){
		    typeID = rs.getLong("TypeID");
		    if (rs.wasNull()) typeID = 0;
            // Example: with only ids up to 31 stored, typeID becomes 32 and addToType gives the
            // first new user type 33; with a maximum of 40 the next type gets 41.
            if( typeID <= BaseType ) typeID = BaseType + 1;
		    if (verbose) System.err.println("current TypeID "+typeID);
		}
		s.close();
		s = c.createStatement();
		query = "select max(AttributeProjectionID) as AttributeProjectionID from AttributeProjection";
		rs = s.executeQuery(query);
		while (rs.next()){
			attributeProjectionID = rs.getLong("AttributeProjectionID");
			if (rs.wasNull()) attributeProjectionID = 0;
			if (verbose) System.err.println("current attributeProjectionID "+attributeProjectionID);
		}
		s.close();
	}

   /**
    * Walks the collection from the start and adds each source whose name is not yet in DataSource.
    * Because add writes component sources first, a component met later in the walk is already
    * stored and is skipped.
    */
   private void dumpDSC(DataSourceCollection dsc) throws SQLException{
	    
		init();
		dsc.rewind();
		DataSource ds = dsc.next();
		while (ds != null){
		    if (getDSID(ds.getName()) == 0) add(ds);
		    ds = dsc.next();
		}
		if (verbose) System.out.println("Insert succeeded");

		s.close();
	}
	
	/**
	 * Dispatches on the runtime type; the tests before the alias check are independent ifs, so a
	 * source matching several of them runs each matching helper. The getDSID test repeats the
	 * callers' check because addCDS and addVRDS call add for components that may already be
	 * stored.
	 */
	private void add(DataSource ds) throws SQLException{
	    
		if (getDSID(ds.getName()) == 0) {

	        if (ds instanceof PhysicalDataSource){
		        addPDS((PhysicalDataSource)ds);
	        }
	        if (ds instanceof AttributeJoinDataSource){
		        CompositeDataSource cds = (CompositeDataSource)ds;
		        addCDS(cds, new String("AJDS"));
	    	}
		    if (ds instanceof BlockedDataSource){
		        CompositeDataSource cds = (CompositeDataSource)ds;
		        addCDS(cds, new String("BDS"));
		    }
		    if (ds instanceof VRDataSource){
			    VRDataSource vrds = (VRDataSource)ds;
			    addVRDS(vrds);
		    }
            if (ds instanceof AliasDataSource) {
                AliasDataSource alds = (AliasDataSource)ds;
                addALDS(alds);
            }
            else if (ds instanceof ForeignReferenceDataSource) {
                ForeignReferenceDataSource frds = (ForeignReferenceDataSource)ds;
                addFRDS(frds);
            }
		    System.err.println("DS has been added="+ds.getName());
		}
	}

	/**
	 * Order matters: addToDS stores boundsID+1 and recordID+1 in the DataSource row, and the
	 * addToBounds and addToRecord calls after it are what claim those ids. Text sources store
	 * offset 0, layout 0 and no byte order; binary sources store layout 0 for point order and 1
	 * for attribute order, plus their offset and byte order.
	 */
	private void addPDS(PhysicalDataSource ds) throws SQLException {
	    
		String type = new String();
	    long fileOffset = 0;
        int fieldLayout = 0;
        String endianness = null;

        if (ds instanceof TextFileDataSource) {
		    type = "TFDS";
		} else {
            if (ds instanceof PointOrderBFDS) {
                type = "POBFDS";
                fieldLayout = 0;
            }
            if (ds instanceof AttributeOrderBFDS) {
                type = "AOBFDS";
                fieldLayout = 1;
            }
            BinaryFileDataSource bfds = (BinaryFileDataSource)ds;
            fileOffset = bfds.getFileOffset();
		    endianness = bfds.getByteOrder().toString();
		}
        addToDS(ds.getName(),ds.dim(),type);
	
        // addToPhysicalDS and addToAxisOrdering key their rows by dsID, the id addToDS has just
        // assigned.
        addToPhysicalDS(ds.getURL(), fileOffset, fieldLayout, endianness);
		AxisOrdering tmpAxis = ds.getAxisOrdering();
        addToAxisOrdering(tmpAxis);
        ISBounds bounds = ds.getBounds();
       	addToBounds(bounds);
        RecordDescriptor rd = ds.getRecordDescriptor();
        addToRecord(rd);
    }

	/**
	 * Components are written first, so their DataSource rows get lower ids and the composite row
	 * then refers to the next free bounds and record ids. Then come the composite bounds, the
	 * component bounds, the record and the field mappers, and last one Component row per component
	 * tying these ids together.
	 */
	private void addCDS(CompositeDataSource cds, String type) throws SQLException {
	    
	    DataSource[] dses = cds.getComponentDataSources();
	    for (int i = 0; i < dses.length; i++){
		    add(dses[i]);
		}
	    addToDS(cds.getName(),cds.dim(), type);

	    // Ids the composite's rows will use: its DSID, its first composite bounds id (the BoundsID
	    // addToDS stored) and its first attribute projection id.
	    long cdsID = dsID;
	    long cboundsID = boundsID+1;
	    long cattributeProjectionID = attributeProjectionID+1;
	    ISBounds[] comps = cds.getCompositeBounds();

        int size;
        // An attribute join stores one composite bounds shared by all components; a blocked source
        // stores one per component.
        if (type.equals("AJDS")) 
		    size = 1;
	    else
		    size = comps.length;
	        
        // subID1 is the id the first component bounds will get. Example: with boundsID 10 and
        // three components, a blocked source writes composite bounds 11 to 13 and component bounds
        // from 14, so subID1 starts at 14.
        long subID1 = cboundsID + size;
	    long subID2 = subID1;
	    for (int i = 0; i < size; i++)
		    addToBounds(comps[i]);
		
	    ISBounds[] compn = cds.getComponentBounds();
	    for (int i = 0; i < compn.length; i++){
		    addToBounds(compn[i]);
	    }

	    RecordDescriptor rd = cds.getRecordDescriptor();
	    addToRecord(rd);
	    // addToAttributeProjection gives mapper i the id cattributeProjectionID + i, which the
	    // Component rows below reproduce with cattributeProjectionID++, pairing mapper i with
	    // component i.
	    FieldIDMapper[] fMapper = cds.getFIDMappers();
		addToAttributeProjection(fMapper);

	    for (int i = 0; i < dses.length; i++) {
		
		    // Looked up by name because add may have skipped a component stored by an earlier
		    // write.
		    long componentDSID = getDSID(dses[i].getName());
		    String query = "insert into Component values(" + cdsID + ", " + componentDSID + ", " + (cattributeProjectionID++) + ", "  
                             + cboundsID + ", " + subID1 +")";
		   
		    if (verbose) System.err.println("query: "+query);
		    s = c.createStatement();
	    	s.executeUpdate(query);
	    	s.close();
		
		    // cboundsID steps up while it stays below the first component bounds. In the 10/3
		    // example, the Component rows pair (11,14), (12,15) and (13,16). For an AJDS,
		    // cboundsID = 11 and subID1 = 12, so the test fails and every row keeps 11.
		    if (cboundsID + 1 < subID2) {
		        cboundsID++;
	        }
            subID1++;
        }
    }

	/**
	 * Writes the wrapped source first, then its own DataSource row by hand: type VRDS, no record
	 * and no description. The row's BoundsID is boundsID+1, which the final addToBounds claims, so
	 * no bounds may be written in between. The Component row links only the two DSIDs, with NULL
	 * projection and bounds columns.
	 */
	private void addVRDS(VRDataSource vrds) throws SQLException {
	   
		DataSource cds = vrds.getDataSource();
	    add(cds);

	    String query = "insert into DataSource values(" + (++dsID) + ", ?," + cds.dim() +", "
                       + (boundsID+1) + ", \"VRDS\", null, null)";
	    if (verbose) System.err.println("query: "+query);
	    PreparedStatement pst = c.prepareStatement(query);
	    pst.setString(1, vrds.getName());
	    pst.executeUpdate();
	    pst.close();
	    
	    long cid = getDSID(cds.getName());
	    if (cid > 0){
		    query = " insert into Component values(" + dsID + ", " + cid
			        + ", null, null, null)";
		    if (verbose) System.err.println("query: "+query);
	        s = c.createStatement();
	        s.executeUpdate(query);
	        s.close();
	    }

	    addToBounds(vrds.getBounds());
	}

    /**
     * Stores the alias as a dimensionless DataSource of type AL under the alias name, plus a
     * DSMapping row with the original name, alias and database name, then records the referenced
     * database in DBMapping through setDB. The URL comes from currentWorkSpace, so the write must
     * have set it.
     */
    private void addALDS(AliasDataSource alds) throws SQLException {
        addToDS(alds.getAliasName(), 0, "AL");
        String query = "insert into DSMapping values(" + dsID + ", ?, ?, ?)";
        if(verbose) System.err.println("query: " + query);
        PreparedStatement pst = c.prepareStatement(query);
        pst.setString(1, alds.getName());
        pst.setString(2, alds.getAliasName());
        pst.setString(3, alds.getDBName());
        pst.executeUpdate();
        pst.close();
        this.setDB(currentWorkSpace.getURL(alds.getName()));
    }

    /**
     * Like addALDS, but the DataSource and DSMapping rows use the source's own name and the alias
     * column stays NULL.
     */
    private void addFRDS(ForeignReferenceDataSource frds) throws SQLException {
        addToDS(frds.getName(), 0, "FR");
        String query = "insert into DSMapping values(" + dsID + ", ?, null, ?)";
        if (verbose) System.err.println("query: "+ query);
        PreparedStatement pst = c.prepareStatement(query);
        pst.setString(1, frds.getName());
        pst.setString(2, frds.getDBName());
        pst.executeUpdate();
        pst.close();
        this.setDB(currentWorkSpace.getURL(frds.getName()));
    }
	    

	/**
	 * Pre-increments dsID, so afterwards dsID is the new row's id and later helpers key their rows
	 * by it. BoundsID and RecordID are written as boundsID+1 and recordID+1, ids the caller then
	 * claims with addToBounds and addToRecord; addToRecord claims its id only for a record with at
	 * least one field.
	 */
	private void addToDS(String name, int dim, String type) throws SQLException{
	    
	    String query = "insert into DataSource values(" + (++dsID) + ", ?, " + dim + ", " 
                       + (boundsID+1) + ", ?, " 
                       + (recordID+1) + ", \" no des\")"; 
        if (verbose) System.err.println("query: " + query);
	    PreparedStatement pst = c.prepareStatement(query);
	    pst.setString(1, name);
	    pst.setString(2, type);
	    pst.executeUpdate();
	    pst.close();
	}

	private void addToPhysicalDS(String url, long fileOffset, int fieldLayout, String endianness) throws SQLException{
	    
	    String query = "insert into PhysicalDS values(" + dsID +", ?, " + fileOffset + ", "+ fieldLayout + ", ?)";
	    if(verbose) System.err.println("query: "+query);
	    PreparedStatement pst = c.prepareStatement(query);
	    pst.setString(1, url);
	    // a missing byte order is stored as the text "null"
	    pst.setString(2, String.valueOf(endianness));
	    pst.executeUpdate();
	    pst.close();

	}

    /**
     * Stores only axes that differ from the identity ordering; getFromAxisOrdering starts from the
     * identity and applies these rows. Example: ordering [1,0,2] writes rows for axis 0 (to 1) and
     * axis 1 (to 0) and nothing for axis 2.
     */
    private int[] addToAxisOrdering(AxisOrdering axis) throws SQLException{

	    int dim = axis.dim();
	    int[] axisOrdering = new int[dim];
	    for(int i = 0; i < dim; i++){
	        axisOrdering[i] = axis.getAxis(i);
	        if (i != axisOrdering[i]){
		        s = c.createStatement();
		        String query = "insert into AxisOrdering values(" 
                               + dsID + ", " + i + ", " + i 
                               + ", " + axisOrdering[i] + ")";
		        if (verbose) System.err.println("query: "+query);
		        s.executeUpdate(query);
		        s.close();
	        }
	    }
	    return axisOrdering;
	}

	/**
	 * Claims the next bounds id and writes one row per axis with its lower and upper coordinate;
	 * getFromBounds reads them back by axis index. A zero-dimension bounds advances the id but
	 * writes no rows.
	 */
	private void addToBounds(ISBounds bounds) throws SQLException{
	    boundsID++;
        IndexSpaceID corner1 = bounds.copyLower();
 	    IndexSpaceID corner2 = bounds.copyUpper();

        for(int i = 0; i < corner1.dim(); i++){                               
            s = c.createStatement();
	        if (verbose){
		        System.err.println("axisNumber: "+i+" low: "+corner1.getCoord(i) + " high: "+corner2.getCoord(i));
	        }
            String query = "insert into Bounds values(" + boundsID + ", "
                            + i + ", " + corner1.getCoord(i) + ", "
                            + corner2.getCoord(i) + ")";

	        if (verbose) System.err.println("query: "+query);
            s.executeUpdate(query);
            s.close();
        }
    }

    /**
     * Each mapper gets its own id, starting at the old counter plus one, and each
     * component/composite field pair of that mapper becomes one row under it. The counter is also
     * raised after the last mapper: from 5 with two mappers the ids are 6 and 7 and the counter
     * ends at 8.
     */
    private void addToAttributeProjection(FieldIDMapper[] fMapper) throws SQLException{

	    attributeProjectionID++;
	    for (int i = 0; i < fMapper.length; i++){
		    int[] component = fMapper[i].getComponentFields();
		    int[] composite = fMapper[i].getCompositeFields();
		    // The loop runs over the component fields and indexes the composite fields with the
		    // same j, so the composite array needs at least that length.
		    for (int j = 0; j < component.length; j++){
		        s = c.createStatement();
		        String query = "insert into AttributeProjection values(" 
                               + attributeProjectionID + ", " + composite[j]
                               + ", "+component[j]+")";
		        if (verbose) System.err.println("query: "+query);
		        s.executeUpdate(query);
		        s.close();
		    }
		    attributeProjectionID++;
	    }
	}

    /**
     * myRecordID is fixed before the loop because addToType may write a nested record type, which
     * calls addToRecord again and advances recordID. Each field becomes one row of record id,
     * position, name, type id and replication 1; an empty record writes nothing and returns the
     * unchanged counter.
     */
    private long addToRecord(RecordDescriptor rd) throws SQLException{

	    int size = rd.size();
	    if (size > 0) recordID++;
	    long myRecordID = recordID;

        for (int i = 0; i < size; i++){
            AttributeDescriptor ad = rd.getAttribute(i);
            int baseType = ad.getStorageType();
			// A base type is stored by its storage type number; only user types go through
			// addToType.
			long myType = baseType;
			String typeName = ad.getTypeName();
			if (ad.isUserType()){
				myType = addToType(typeName, baseType);
			}
            String query = "insert into Record values(" +myRecordID
                           + " , " + i + ", ?, "
                           +myType+ ", "+"1)";
		    if (verbose) System.err.println("query: "+query);
            PreparedStatement pst = c.prepareStatement(query);
            pst.setString(1, ad.name());
            pst.executeUpdate();
            pst.close();
        }
		return myRecordID;
	}

	/**
	 * Returns the existing TypeID for typeName, or writes a new Type row with the next typeID. A
	 * record type has its fields written first so its Type row can point at their RecordID. Other
	 * new types also get a Range row from addToRange, which reads typeID, so nothing may change
	 * typeID between the insert and that call.
	 */
	private long addToType(String typeName, int baseType) throws SQLException{
		
	    long tid = 0;
		String query = "select TypeID from Type where TypeName = ?";
	    if (verbose) System.err.println("query: "+query);
		PreparedStatement pst = c.prepareStatement(query);
		pst.setString(1, typeName);
	    ResultSet rs = pst.executeQuery();
		while (rs.next()){
			tid = rs.getLong("TypeID");
		}
	    pst.close();
		if  (tid == 0) {
		    if (baseType == 11){
			    // The entry for a record type name in t is cast to RecordDescriptor.
			    long record = addToRecord((RecordDescriptor)t.get(typeName));
			    query = "insert into Type values(" + (++typeID) + ", ?, 11, "
                        + record +")";  
		    } else {
                query = "insert into Type values(" + (++typeID) + ", ?, " + baseType + ", NULL )";
        	}
	    	if (verbose) System.err.println("query: "+query);

		    pst = c.prepareStatement(query);
		    pst.setString(1, typeName);
		    pst.executeUpdate();
	    	pst.close();
	    	tid = typeID;
		
	    	// Every other new user type also gets a Range row; a plain UserType stores no bounds.
	    	if (baseType != 11){
		        addToRange(typeName);
	    	}
		}
		return tid;

	}

	/**
	 * Writes sequence 0 with the bounds of a RangedType. For any other type the conditionals give
	 * a null Double, which concatenates as the text null and so stores SQL NULL; readers treat a
	 * NULL maximum as a plain UserType.
	 */
	private void addToRange(String typeName) throws SQLException{

	    RangedType rt = (t.get(typeName) instanceof RangedType) ? (RangedType)t.get(typeName) : null;
	    String query = "insert into `Range` values("+typeID+", 0, "+ (rt == null ? null : rt.getLowValue()) + ", "
                         + (rt == null ? null : rt.getHighValue()) + ", ?)";
	    if(verbose) System.err.println("query: "+query);
	    PreparedStatement pst = c.prepareStatement(query);
	    // The name column is stored with a leading space.
	    pst.setString(1, " " + typeName);
	    pst.executeUpdate();
	    pst.close();

	}


	/**
	 * Returns the DSID stored for name, or 0 when there is none; callers treat 0 as not yet
	 * stored. With duplicate names the last row read wins.
	 */
	private long getDSID(String name) throws SQLException{
		
		long id = 0;
		String query = "select DSID from DataSource "
		                + "where DSName = ?";
		if (verbose) System.err.println("query: "+query);
		PreparedStatement pst = c.prepareStatement(query);
		pst.setString(1, name);
		ResultSet rs = pst.executeQuery();
		while(rs.next()){
		    id =  rs.getLong("DSID");
		    if (rs.wasNull()) id = 0;
		}
		pst.close();
		return id;
	}
	
  /**
   * Tries every id from 1 to the highest stored DSID in ascending order. add writes components and
   * wrapped sources before the sources that use them, so those are normally met first and are
   * already in dsc when their users are rebuilt.
   */
  private void fillDSC(DataSourceCollection dsc) throws SQLException, Exception{
	    
		int totalDS = 0;
		s = c.createStatement();
		String query = "select max(DSID) as DSID from DataSource ";
		ResultSet rs = s.executeQuery(query);
		while(rs.next()){
		    totalDS = rs.getInt("DSID");
		    if (rs.wasNull()) totalDS = 0;
		}
		s.close();

		for (int k = 1; k < totalDS + 1; k++) {
		    DataSource ds = getDS(k,dsc);
		    if (ds != null) dsc.add(ds);
		}
    }

	/**
	 * Rebuilds source id according to its type column: physical types from PhysicalDS,
	 * AxisOrdering, Bounds and Record; AJDS and BDS from their Component rows; VRDS from its one
	 * component; AL and FR through another workspace. Returns null when the name is already in dsc
	 * or no source is built; the result is not added to dsc here.
	 */
	private DataSource getDS(int id, DataSourceCollection dsc) throws SQLException, Exception{
	    
        DataSource ds = null;

		String name = new String();
		int dim = 0;
		String dsType = null;
        String des = null;
	    long dsid = 0;
	    long boundsid = 0;
        long recordid = 0;
		String query = "select * from DataSource where DSID = "+id;
	    if (verbose) System.err.println("query: "+query);
        s = c.createStatement();
        ResultSet rs = s.executeQuery(query);
        while(rs.next()){
            name = rs.getString(2);
			// If dsc already has the name, the other columns are left unread and the whole build
			// below is skipped.
			if (!dsc.nameExists(name)){
        		int i = 1;
	        	// The extra i++ skips column 2, the name already read, so dim comes from column 3.
	        	dsid = rs.getLong(i++); i++;
	        	dim = rs.getInt(i++);
	    		boundsid = rs.getLong(i++);
	    		dsType = rs.getString(i++);
        		recordid = rs.getLong(i++);
	    		des = rs.getString(i);
			}
        }
        s.close();
		
		if (!dsc.nameExists(name)){
			if (dsType.equals("TFDS") || dsType.equals("POBFDS") || dsType.equals("AOBFDS")){
			    
                AxisOrdering axisOrdering = getFromAxisOrdering(dim, dsid);
                ISBounds isBounds = getFromBounds(dim, boundsid);
    	        // A data source's own record is unnamed; only nested record types get a name.
    	        RecordDescriptor rd = getRecordDescriptor(recordid, null);
    	        PDSDescriptor pds = getFromPhysicalDS(dsid);

                if (dsType.equals("TFDS")) {
    		        ds = new TextFileDataSource(name, rd, isBounds, axisOrdering, pds.url);
    		        if (verbose) System.err.println("generated a TFDS "+name);
	    	    }
                if (dsType.equals("POBFDS") || dsType.equals("AOBFDS")) {
                    FDLDescriptor fdl = new FDLDescriptor(rd, isBounds, axisOrdering);
                    fdl.setDataFileURL(pds.url);
                    fdl.setByteOrder(pds.endianness);
                    fdl.setFieldLayout(pds.fieldLayout);
                    fdl.setDataFileType("binary");
                    ds = DataSource.create(name, fdl);
                    // The file offset is applied after creation, on the BinaryFileDataSource.
                    if (ds != null) 
                        ((BinaryFileDataSource)ds).setFileOffset(pds.fileOffset);
		        } 
            }

    		if (dsType.equals("AJDS") || dsType.equals("BDS")) {
	    	
            	// Rows are counted first to size the arrays that getFromComponent then fills in
            	// result order.
            	int size = getComponent(dsid);
    	    	
            	ComponentInfo[] ci = new ComponentInfo[size];
                int[] componentDSID = new int[size];
	            int[] attributeProjectionID = new int[size];
                int[] compositeBoundsID = new int[size];
	            int[] componentBoundsID = new int[size];
		
            	getFromComponent(dsid, componentDSID, attributeProjectionID, compositeBoundsID, componentBoundsID);

	    		for(int i = 0; i < size; i++){
		        	FieldIDMapper fm = getFromAttributeProjection(attributeProjectionID[i]);
		        	// Each component's mapper runs from its component bounds to the composite
		        	// bounds of the same Component row; for an AJDS all rows share one composite
		        	// bounds id.
		        	ISIDMapper im = new ISIDMapper(getFromBounds(dim, componentBoundsID[i]), getFromBounds(dim, compositeBoundsID[i]));
		        	String tempName = getName(componentDSID[i]);
		
	            	DataSource temp;
                    // A component not in dsc, as when loadDS asks for a single composite, is
                    // rebuilt recursively and used only inside this composite.
                    if (dsc.nameExists(tempName)) 
		        		temp = dsc.get(dsc.indexOfName(tempName));
		        	else
			        	temp = getDS(componentDSID[i], dsc);

		        	ci[i] = new ComponentInfo(temp, fm, im);
		    	}
    	        
                if (dsType.equals("AJDS")){
	                ds = new AttributeJoinDataSource(name, ci);
		            if (verbose) System.err.println("-----------------a AJDS has been created "+name);
		        }
    	        if (dsType.equals("BDS")){
	                ds = new BlockedDataSource(name, ci);
		            if (verbose) System.err.println("------------------a BDS has been created "+name);
                }
	    	}

            // The wrapped source is looked up only in dsc; if it has not been loaded, ds stays
            // null. With several Component rows the last one wins.
            if (dsType.equals("VRDS")){
		
	    		int cid = 0;
		
	    		query = "select * from Component where CompositeDSID = " + dsid;
		    	if(verbose) System.err.println("query: "+query);
	           	s = c.createStatement();
   		   		rs = s.executeQuery(query);
        		while(rs.next()){
            		cid = rs.getInt(2);
    	   		}
   		   		s.close();

		    	DataSource cds = dsc.getDataSource(getName(cid));
		    	if (cds != null)
	            	ds = new VRDataSource(name, cds);
		    }

            // The DSMapping row gives the original name, the alias (NULL for FR) and the database
            // name. That database's URL comes from DBMapping, its workspace from WorkSpaceManager,
            // and the original source is loaded there; the referenced workspace is then registered
            // on currentWorkSpace under the alias or the original name. With no workspace
            // returned, ds stays null.
            if (dsType.equals("AL") || dsType.equals("FR")){
                String alias = "";
                String originName = "";
                String dbName = "";
                URL url = null;
                
                
                query = "select * from DSMapping where DSID = "+dsid;  
                if (verbose) System.err.println("query: "+query);
                s = c.createStatement();
                rs = s.executeQuery(query);
                while(rs.next()){
                    originName = rs.getString(2);
                    alias = rs.getString(3);
                    dbName = rs.getString(4);
                }
                s.close();
                
                url = getUrlByDBName(dbName);
                WorkSpace newWorkSpace = WorkSpaceManager.getWorkSpace(url);
                if (newWorkSpace != null){
                    DataSource rDS = newWorkSpace.loadDS(originName);
                    // loadDS gives null for a source that workspace already holds; that one is used.
                    if (rDS == null) rDS = newWorkSpace.getDSCollection().getDataSource(originName);


                    if (dsType.equals("AL")){
                        ds = new AliasDataSource(originName, alias, dbName, rDS);
                        currentWorkSpace.addWorkSpace(alias, newWorkSpace);
                    }
                    if (dsType.equals("FR")){
                        ds = new ForeignReferenceDataSource(originName, dbName, rDS);
                        currentWorkSpace.addWorkSpace(originName, newWorkSpace);
                    }
                }
            }
        }
        return ds;
    }

	/**
	 * Returns the name for dsid, or an empty string when no row exists.
	 */
	private String getName(int dsid) throws SQLException{
	    
        String name = new String();
 		String query = "select DSName from DataSource where DSID = " + dsid;
		if (verbose) System.err.println("query: "+query);
		s = c.createStatement();
 		ResultSet rs = s.executeQuery(query);
 		while (rs.next()){
 		    name = rs.getString("DSName");
 		}
 		s.close();

		return name;
	}

	/**
	 * Counts the rows first to size the arrays, then reads them again in result order. Column 2 is
	 * the composite position and column 3 the component position; FieldIDMapper takes the
	 * component array first.
	 */
	private FieldIDMapper getFromAttributeProjection(int apid) throws SQLException {
		
		int size = 0;
		String query = "select * from AttributeProjection where AttributeProjectionID = " + apid;
		s = c.createStatement();
		ResultSet rs = s.executeQuery(query);
		while(rs.next()){
		    size++;
		}
		s.close();

		int[] compositeP = new int[size];
		int[] componentP = new int[size];
		int i = 0;
		query = "select * from AttributeProjection where AttributeProjectionID = " + apid;
		s = c.createStatement();
		rs = s.executeQuery(query);
		while(rs.next()){
			compositeP[i] = rs.getInt(2);
		    componentP[i] = rs.getInt(3);
		    i++;
		}
		s.close();
		return new FieldIDMapper(componentP, compositeP);
	}

	/**
	 * Columns 2 to 5 go to component DSID, projection id, composite bounds id and component bounds
	 * id; NULL columns, as in VRDS rows, read as 0.
	 */
	private void getFromComponent(long dsid, int[] componentDSID, 
		                          int[] attributeProjectionID, 
                                  int[] compositeBoundsID, 
                                  int[] componentBoundsID) throws SQLException{
	   
		int i = 0;
		String query = " select * from Component where CompositeDSID = "+dsid;
		s = c.createStatement();
		ResultSet rs = s.executeQuery(query);
		while(rs.next()){
		   	componentDSID[i] = rs.getInt(2);
    		attributeProjectionID[i] = rs.getInt(3);
    		compositeBoundsID[i] = rs.getInt(4);
	    	componentBoundsID[i] = rs.getInt(5);
		    i++;
		}

		s.close();
	}

	/**
	 * Number of Component rows whose composite is dsid.
	 */
	private int getComponent(long dsid) throws SQLException{

		int rowCount = 0;
		String query = " select * from Component where CompositeDSID = "+dsid;
		s = c.createStatement();
		ResultSet rs = s.executeQuery(query);
		while(rs.next()){
			rowCount++;
		}
		s.close();
		return rowCount;
	}


  /**
   * Starts from the identity ordering and overrides the axes stored by addToAxisOrdering: column 2
   * is the axis and column 4 its destination.
   */
  private AxisOrdering getFromAxisOrdering(int dim, long dsid) throws SQLException{

    int[] orderingarray = new int[dim];
    for (int i = 0; i < dim; i++){
        orderingarray[i] = i;
    }
    s = c.createStatement();
    String query = "select * from AxisOrdering where DSID = " + dsid;
    if (verbose) System.err.println("query: "+query);
    ResultSet rs = s.executeQuery(query);
    while (rs.next()){
        orderingarray[rs.getInt(2)] = rs.getInt(4);
    }
    s.close();
    return new AxisOrdering(orderingarray);
  }

  /**
   * Builds the bounds from one row per axis; an axis with no row keeps 0 for both corners. The
   * arrays have the DataSource's dim, so an axis index of dim or more throws
   * ArrayIndexOutOfBoundsException.
   */
  private ISBounds getFromBounds( int dim, long boundsid) throws SQLException {

    int[] corner1 = new int[dim];
    int[] corner2 = new int[dim];
    s = c.createStatement();
    String query = "select * from Bounds where BoundsID = " + boundsid;
    if (verbose) System.err.println("query: "+query);
    ResultSet rs = s.executeQuery(query);
    while (rs.next()){
        corner1[rs.getInt(2)] = rs.getInt(3);
        corner2[rs.getInt(2)] = rs.getInt(4);
    }
    s.close();
    return new ISBounds(new IntegerIndexSpaceID(corner1), new IntegerIndexSpaceID(corner2));

  }

  /**
   * Reads the fields of recordid, then resolves each field's TypeID to a name, inserting into t
   * any type not yet there: record types are rebuilt recursively under their type name, others
   * from the Range table as in fillTypeTable. A null name gives an unnamed descriptor; a given
   * name names the record type.
   */
  private RecordDescriptor getRecordDescriptor(long recordid, String name) throws SQLException{

    ArrayList<String> v1 = new ArrayList<String>();
    ArrayList<Integer> v2 = new ArrayList<Integer>();
    int fp = 0;
    
    s = c.createStatement();
    String query = "select * from Record where RecordID = " + recordid;
    if (verbose) System.err.println("query "+  query);
    ResultSet rs = s.executeQuery(query);
    while (rs.next()){
        fp++;
        // add at the stored position places each field at its index, which needs rows in ascending
        // position; a position beyond the current size throws IndexOutOfBoundsException.
        v1.add(rs.getInt(2), rs.getString(3));
        v2.add(rs.getInt(2), new Integer(rs.getInt(4)));
    }
	s.close();

    AttributeDescriptor[] atts = new AttributeDescriptor[fp];
   
    for (int i = 0; i < fp; i++){

    	Integer tmp = (Integer)v2.get(i);
		int base = 0;
		String typeName = new String();
		long rid = 0;

		s = c.createStatement();
		query = "select * from Type where TypeID = "+ tmp;
		if (verbose) System.err.println("query " + query);
		rs = s.executeQuery(query);
		// If no Type row matches, typeName stays empty and base stays 0.
		while (rs.next()){
		    base = rs.getInt(3);
			typeName = rs.getString(2);
			rid = rs.getLong(4);
		}
		s.close();
   
        if (t.get( typeName) == null){
			if (base == 11){
				t.insert(getRecordDescriptor(rid, typeName));
			} else {
    		    query = "select * from `Range` where TypeID = " + tmp;
	    		if (verbose) System.err.println("query "+query);
		    	s = c.createStatement();
		    	rs = s.executeQuery(query);
		    	while(rs.next()){
               		double d1 = rs.getDouble(3);
                   	double d2 = rs.getDouble(4);
                   	// A NULL maximum marks a type stored without bounds.
                   	if (rs.wasNull())
                        t.insert(new UserType(typeName, base));
                   	else 
						t.insert(new RangedType(typeName, base, d1, d2));
               	}
               	s.close();
			}
        }
		atts[i] = new AttributeDescriptor(t, typeName, v1.get(i));
	}
	
	if (name == null)
        return new RecordDescriptor(t, atts);
    else return new RecordDescriptor(name, t, atts);
  }

	/**
	 * With no row the descriptor comes back as constructed.
	 */
	private PDSDescriptor getFromPhysicalDS(long dsid) throws SQLException{
		PDSDescriptor pds = new PDSDescriptor();
		String endianness = null; 
		s = c.createStatement();
	    String query = "select * from PhysicalDS where DSID = "
		                + dsid;
	    if (verbose) System.err.println("query " + query);
	    ResultSet rs = s.executeQuery(query);
	    while (rs.next()){
			pds.url = rs.getString(2);
			pds.fileOffset = rs.getInt(3);
			pds.fieldLayout = rs.getInt(4);
			endianness = rs.getString(5);
            // The stored text is compared with the names ByteOrder.toString gives; any other text
            // leaves pds.endianness as PDSDescriptor set it.
            if (endianness.equals(ByteOrder.BIG_ENDIAN.toString()))
                pds.endianness = ByteOrder.BIG_ENDIAN;
            if (endianness.equals(ByteOrder.LITTLE_ENDIAN.toString()))
                pds.endianness = ByteOrder.LITTLE_ENDIAN;
		}
		s.close();
		return pds;
	}

	/**
	 * Only names convert recognises, in any letter case, reach the query; others print just the
	 * error title.
	 */
	public void show(String tableName){
		
		int table = convert(tableName);
		printTitle(table);
		if (table == 0) return;
		try{
			connection();
		    s = c.createStatement();
		    String query = "select * from `"+tableName+"`";
		    ResultSet rs = s.executeQuery(query);
		    while (rs.next()){
			    try{
				    int i = 1;
				    // Prints columns until getString fails past the last one; that exception ends
				    // the row with a newline.
				    while (true){
					    System.out.print(rs.getString(i++)+ "\t");
				    }
			    } catch (Exception e){
				    System.out.println();
			    }
		    }
		    System.out.println();
		    s.close();
            c.close();
		} catch (Exception e) {
		new MetaDataBaseError(1, "SQL Error in showing table");
		} finally {
            if ( c != null){
                try{
                    c.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
	}
	
	/**
	 * Prints each table in turn, each on its own connection opened by show.
	 */
	public void showAll(){
		show("DataSource");
		show("PhysicalDS");
		show("AxisOrdering");
		show("Bounds");
		show("AttributeProjection");
		show("Component");
		show("Record");
		show("Type");
		show("Range");
        show("DBMapping");
	}

	/**
	 * Maps a table name, ignoring case, to the code printTitle uses; 0 means unknown.
	 */
	private int convert(String name){

        int result = 0;
		String temp = name.toUpperCase();
		if (temp.equals("DATASOURCE")) result = 1;
		if (temp.equals("PHYSICALDS")) result = 2;
		if (temp.equals("AXISORDERING")) result = 3;
		if (temp.equals("COMPONENT")) result = 4;
		if (temp.equals("BOUNDS")) result = 5;
		if (temp.equals("ATTRIBUTEPROJECTION")) result = 6;
		if (temp.equals("RECORD")) result = 7;
		if (temp.equals("TYPE")) result = 8;
		if (temp.equals("RANGE")) result = 9;
        if (temp.equals("DBMAPPING")) result = 10;
        return result;
	}

    private void printTitle(int i){

        switch (i){
            case 1:
                System.out.println("\nDataSource Table");
                System.out.println("DSID DSName ISDIM BoundsID DataSourceType RecordID Des");
                break;
            case 2:
                System.out.println("\nPhysicalDS Table");
                System.out.println("DSID\tURL\tFileOffset\tFieldLayout\tEndianness");
                break;
            case 3:
                System.out.println("\nAxisOrdering Table");
                System.out.println("DSID\tAxis\tSource\tDestination");
                break;
            case 4:
                System.out.println("\nComponent Table");
                System.out.println("CompositeDSID ComponentDSID AttributeProjectionID CompositeBoundsID ComponentBoundsID");
                break;
            case 5:
                System.out.println("\nBounds Table");
                System.out.println("BoundsID  Axis LowerBounds UpperBounds");
                break;
            case 6:
                System.out.println("\nAttributeProjection Table");
                System.out.println("AttributeProjectionID CompositePosition ComponentPosition");
                break;
            case 7:
                System.out.println("\nRecord Table");
                System.out.println("RecordID FieldPosition FieldName TypeID\tReplication");
                break;
            case 8:
                System.out.println("\nType Table");
                System.out.println("TypeID\tTypeName BaseType RecordID");
                break;
            case 9:
                System.out.println("\nRange Table");
                System.out.println("TypeID\tSequence Minimum Maximum\tName");
                break;
            case 10:
                System.out.println("\nDBMapping Table");
                System.out.println("DBID\tDBName\tUserName\tPassword\tDBType");
                break;
            default:
                System.out.println("Table Name not recognized");
        }
	}


    /**
     * Checks the DataSource table on a fresh connection; true when a row with that name has a
     * non-zero DSID, false when none is found or the query fails.
     */
    public boolean isDSNameUsed(String name){
        
		long id = 0;
        try{
            connection();
            String query = "select DSID from DataSource where DSName = ?";
            if (verbose) System.err.println("query: "+ query);
            PreparedStatement pst = c.prepareStatement(query);
            pst.setString(1, name);
            ResultSet rs = pst.executeQuery();
            while (rs.next()) {
                id = rs.getLong("DSID");
            }
            pst.close();
            c.close();
        } catch (SQLException s) {
            new MetaDataBaseError(1, "SQL error from setDB");
        } finally {
            if ( c != null){
                try{
                    c.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        if (id == 0 ) return false;
        return true;
    }
}
