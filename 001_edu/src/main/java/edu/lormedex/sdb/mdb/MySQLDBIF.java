package edu.lormedex.sdb.mdb;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * A DBIF on a MySQL or MariaDB server. The server's host and port are the
 * system properties sdb.db.host (default localhost) and sdb.db.port
 * (default 3306).
 */
public class MySQLDBIF extends DBIF {

    public MySQLDBIF(URL url) {
        super(url);
    }

    /**
     * Called from the DBIF constructor, before the field initialisers of this
     * class run, so driver and dbUrl are set here.
     */
    void registration() throws ClassNotFoundException {
        driver = "org.gjt.mm.mysql.Driver";
        localhost = System.getProperty("sdb.db.host", "localhost");
        Class.forName(driver);
        dbUrl = "jdbc:mysql://" + localhost + ":" + System.getProperty("sdb.db.port", "3306")
                + "/" + myUrl.dbName + "?useSSL=false";
    }

    void connection() throws SQLException {
        c = DriverManager.getConnection(dbUrl, myUrl.userName, myUrl.password);
    }
}
