package edu.lormedex.sdb.mdb;

/**
 * The address of a metadata database: its name, the user and password to
 * connect with, and the kind of database server (DBIF.MYSQL, DBIF.ORACLE).
 * The host and port of the server are settings of the DBIF that opens it
 * (see MySQLDBIF and OracleDBIF).
 */
public class URL {

    public String dbName;
    public String userName;
    public String password;
    public int dbType;

    public URL(String dbName, String userName, String password, int dbType) {
        this.dbName = dbName;
        this.userName = userName;
        this.password = password;
        this.dbType = dbType;
    }

    public String toString() {
        return "URL{" + dbName + ", " + userName + ", type " + dbType + "}";
    }
}
