package edu.lormedex.sdb.mdb;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * A DBIF on an Oracle server, through Oracle's JDBC thin driver, loaded by
 * class name (it must be on the class path at run time). The server's host,
 * port and service name are the system properties sdb.oracle.host (default
 * localhost), sdb.oracle.port (default 1521) and sdb.oracle.service (default
 * the database name of the URL).
 */
public class OracleDBIF extends DBIF {

    public OracleDBIF(URL url) {
        super(url);
    }

    void registration() throws ClassNotFoundException {
        driver = "oracle.jdbc.OracleDriver";
        localhost = System.getProperty("sdb.oracle.host", "localhost");
        Class.forName(driver);
        dbUrl = "jdbc:oracle:thin:@//" + localhost + ":"
                + System.getProperty("sdb.oracle.port", "1521") + "/"
                + System.getProperty("sdb.oracle.service", myUrl.dbName);
    }

    void connection() throws SQLException {
        c = DriverManager.getConnection(dbUrl, myUrl.userName, myUrl.password);
    }
}
