/*
 * Checks the metadata database layer against a MariaDB server. It writes workspaces with DBIF,
 * looks at the stored rows through plain JDBC queries, and loads them back into new WorkSpace
 * objects to compare. server() tries one connection and calls assumeTrue, so every test is skipped
 * when that fails. fresh drops and re-creates the tables, and each test starts from it, directly
 * or through example and written, so tests do not depend on each other's rows. capture catches
 * stdout or stderr around a call, and leaveEmpty drops the tables in both databases after the last
 * test.
 */
package edu.lormedex.sdb.mdb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import edu.lormedex.sdb.common.AttributeDescriptor;
import edu.lormedex.sdb.common.RangedType;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.common.StorageType;
import edu.lormedex.sdb.common.TypeTable;
import edu.lormedex.sdb.common.UserType;
import edu.lormedex.sdb.common.WorkSpace;
import edu.lormedex.sdb.common.WorkSpaceManager;
import edu.lormedex.sdb.datasource.AliasDataSource;
import edu.lormedex.sdb.datasource.AxisOrdering;
import edu.lormedex.sdb.datasource.CompositeDataSource;
import edu.lormedex.sdb.datasource.DataSource;
import edu.lormedex.sdb.datasource.DataSourceCollection;
import edu.lormedex.sdb.datasource.ForeignReferenceDataSource;
import edu.lormedex.sdb.datasource.ISBounds;
import edu.lormedex.sdb.datasource.TextFileDataSource;
import edu.lormedex.sdb.datasource.XDDLReader;

/**
 * The metadata database on the MariaDB server of sdb.db.host:sdb.db.port (localhost:3306), user
 * sdb/sdb, databases sdbtest and sdbtest2. Skipped when the server can't be reached.
 */
class DBIFTest {

    static final URL URL1 = new URL("sdbtest", "sdb", "sdb", DBIF.MYSQL);
    static final URL URL2 = new URL("sdbtest2", "sdb", "sdb", DBIF.MYSQL);
    /** the sources of example(), in the order they are written */
    static final String[] NAMES = {"A", "T", "J", "K", "V", "P", "U"};
    /**
     * Set only by server(). leaveEmpty reads it so it does not try to connect when the server was
     * unreachable.
     */
    static boolean up;

    /**
     * Like Runnable, but run may throw checked exceptions such as SQL errors out through capture.
     */
    interface Body { void run() throws Exception; }

    /**
     * Host and port come from system properties. The 3-second connect timeout keeps the skip quick
     * when there is no server.
     */
    static String jdbc(String db) {
        return "jdbc:mysql://" + System.getProperty("sdb.db.host", "localhost") + ":"
            + System.getProperty("sdb.db.port", "3306") + "/" + db + "?useSSL=false&connectTimeout=3000";
    }

    @BeforeAll
    static void server() {
        // Any failure to connect, whether the database is missing, the login is bad or there is no
        // server, leaves up false.
        try (Connection c = DriverManager.getConnection(jdbc("sdbtest2"), "sdb", "sdb")) {
            up = true;
        } catch (Exception e) {
            System.out.println("DBIFTest skipped: no MariaDB server with user sdb and databases "
                               + "sdbtest, sdbtest2 (README, Metadata database): " + e);
        }
        Assumptions.assumeTrue(up, "MariaDB server not reachable");
    }

    @AfterAll
    static void leaveEmpty() {
        if (up) {
            new MySQLDBIF(URL1).dropTable();
            new MySQLDBIF(URL2).dropTable();
        }
    }

    /** Rows of a query, columns joined by a blank. */
    static List<String> rows(String db, String sql) throws Exception {
        List<String> l = new ArrayList<>();
        // A SQL NULL comes back from getString as null and is appended as "null", which is why
        // expected rows read like "5 2 null".
        try (Connection c = DriverManager.getConnection(jdbc(db), "sdb", "sdb");
             ResultSet rs = c.createStatement().executeQuery(sql)) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                StringBuilder b = new StringBuilder();
                for (int i = 1; i <= md.getColumnCount(); i++)
                    b.append(i > 1 ? " " : "").append(rs.getString(i));
                l.add(b.toString());
            }
        }
        return l;
    }

    static String capture(boolean err, Body body) throws Exception {
        PrintStream old = err ? System.err : System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream p = new PrintStream(buf, true);
        if (err) System.setErr(p); else System.setOut(p);
        try {
            body.run();
        } finally {
            if (err) System.setErr(old); else System.setOut(old);
        }
        // Carriage returns are removed so the expected "\n" text matches on any line-separator
        // setting.
        return buf.toString().replace("\r", "");
    }

    /** A workspace on url whose database holds empty tables and base types. */
    static WorkSpace fresh(URL url) throws Exception {
        WorkSpace ws = new WorkSpace(url);
        // Both streams are caught, so the drop and create print nothing to the test log.
        capture(true, () -> capture(false, () -> {
            ws.getDBConnection().dropTable();
            ws.getDBConnection().createTable();
        }));
        return ws;
    }

    /**
     * Text A, binary by attribute T (axis ordering 1 0, offset 16), joined J = A + p of T,
     * blocked K = A(1..2, 1..2), vares V on T, binary by point P, and text U whose fields have
     * the user type kelvin and the ranged type prob.
     */
    static WorkSpace example() throws Exception {
        WorkSpace ws = fresh(URL1);
        DataSourceCollection src = new XDDLReader("ds/composite.xddl").getDataSources();
        for (String n : new String[] {"A", "T", "J", "K", "V"})
            ws.getDSCollection().add(src.getDataSource(n));
        ws.getDSCollection().add(DataSource.create("P", "ds/point.xfdl"));
        TypeTable tt = ws.getTypeTable();
        tt.insert(new UserType("kelvin", StorageType.Float));
        // prob is a ranged Float type from 0 to 1000, and kelvin is a user type on Float with no
        // range.
        tt.insert(new RangedType("prob", StorageType.Float, 0, 1000));
        RecordDescriptor rd = new RecordDescriptor(tt, new AttributeDescriptor[] {
            new AttributeDescriptor(tt, "kelvin", "a"), new AttributeDescriptor(tt, "prob", "b")});
        // U is 2-d with bounds 0..3 by 0..2 and a plain two-axis ordering, read from ds/ascii.txt.
        ws.getDSCollection().add(new TextFileDataSource("U", rd,
            new ISBounds(new int[] {0, 0}, new int[] {3, 2}), new AxisOrdering(2), "ds/ascii.txt"));
        return ws;
    }

    static WorkSpace written() throws Exception {
        WorkSpace ws = example();
        capture(true, () -> ws.getDBConnection().writeWorkSpace(ws));
        return ws;
    }

    static WorkSpace loaded(URL url) throws Exception {
        WorkSpace ws = new WorkSpace(url);
        ws.loadFully();
        return ws;
    }

    static void assertSameSource(DataSource a, DataSource b) {
        assertNotNull(b, a.getName());
        assertEquals(a.getClass(), b.getClass(), a.getName());
        assertTrue(a.getBounds().equals(b.getBounds()), a.getName() + " " + b.getBounds());
        assertEquals(a.getRecordDescriptor().toString(), b.getRecordDescriptor().toString());
        // Both sources are activated before dumpData, so their data is compared and not only their
        // metadata.
        a.activate();
        b.activate();
        assertEquals(a.dumpData(), b.dumpData(), a.getName());
    }

    @Test
    void createShowAndDropTables() throws Exception {
        DBIF db = fresh(URL1).getDBConnection();
        String s = capture(false, db::showAll);
        // The base types have IDs 1 to 11, each with itself as base type and no record.
        assertTrue(s.contains("\nType Table\nTypeID\tTypeName BaseType RecordID\n1\tboolean\t1\tnull\t\n"), s);
        assertTrue(s.contains("\n8\tfloat\t8\tnull\t\n9\tdouble\t9\tnull\t\n10\tlong\t10\tnull\t\n"
                              + "11\trecord\t11\tnull\t\n\n\nRange Table\n"), s);
        String tables = "select count(*) from information_schema.tables where table_schema = 'sdbtest'";
        // createTable makes 11 tables in sdbtest, and dropTable removes all of them.
        assertEquals(List.of("11"), rows("sdbtest", tables));
        capture(false, db::dropTable);
        assertEquals(List.of("0"), rows("sdbtest", tables));
    }

    @Test
    void writtenWorkSpaceLoadsBackSourceBySource() throws Exception {
        WorkSpace ws = written();
        WorkSpace back = new WorkSpace(URL1);
        assertSameSource(ws.getDSCollection().get("J"), back.loadDS("J"));
        assertNull(back.loadDS("J"));                     // already in the workspace
        back.loadFully();
        assertEquals(NAMES.length, back.getDSCollection().size());
        for (String n : NAMES)
            assertSameSource(ws.getDSCollection().get(n), back.getDSCollection().get(n));
    }

    @Test
    void aliasAndForeignReferenceToASecondDatabase() throws Exception {
        WorkSpace other = fresh(URL2);
        other.getDSCollection().add(DataSource.create("Q", "ds/point.xfdl"));
        other.getDSCollection().add(DataSource.create("R", "ds/ascii.xfdl"));
        capture(true, () -> other.getDBConnection().writeWorkSpace(other));

        WorkSpace ws = fresh(URL1);
        ws.addWorkSpace("Q", other);
        ws.addWorkSpace("R", other);
        ws.getDSCollection().add(new AliasDataSource("Q", "QA", "sdbtest2", other.getDSCollection().get("Q")));
        ws.getDSCollection().add(new ForeignReferenceDataSource("R", "sdbtest2", other.getDSCollection().get("R")));
        ws.getDSCollection().add(DataSource.create("P", "ds/point.xfdl"));   // written after setDB
        DBIF db = ws.getDBConnection();
        capture(true, () -> db.writeWorkSpace(ws));
        // The alias and the foreign reference are stored with ISDIM 0. P gets DSID 3 because it is
        // the third source written.
        assertEquals(List.of("1 QA 0 AL", "2 R 0 FR", "3 P 3 POBFDS"),
                     rows("sdbtest", "select DSID, DSName, ISDIM, DataSourceType from DataSource"));
        // The alias row keeps its alias name QA. The foreign reference has no alias, so its column
        // is NULL.
        assertEquals(List.of("1 Q QA sdbtest2", "2 R null sdbtest2"), rows("sdbtest", "select * from DSMapping"));
        // Both sources refer to sdbtest2, yet DBMapping holds one row for it.
        assertEquals(List.of("1 sdbtest2 sdb sdb 0"), rows("sdbtest", "select * from DBMapping"));

        db.setDB(new URL("sdbtest2", "sdb2", "pw2", DBIF.ORACLE));   // an existing name is updated
        URL u = db.getUrlByDBName("sdbtest2");
        // ORACLE is stored as dbType 1.
        assertEquals("sdbtest2 sdb2 pw2 1", u.dbName + " " + u.userName + " " + u.password + " " + u.dbType);
        // URL2 is restored so the loads below connect with the right login.
        db.setDB(URL2);
        // An unknown database name gives a URL with an empty user name, not null.
        assertEquals("", db.getUrlByDBName("nosuchdb").userName);

        WorkSpace back = new WorkSpace(URL1);
        DataSource qa = back.loadDS("QA");
        assertEquals("Q QA sdbtest2", qa.getName() + " " + ((AliasDataSource) qa).getAliasName() + " "
                     + ((AliasDataSource) qa).getDBName());
        assertSameSource(ws.getDSCollection().get("Q"), qa);
        // a second workspace on it finds Q already loaded in the workspace of sdbtest2
        assertSameSource(qa, new WorkSpace(URL1).loadDS("QA"));
        assertSameSource(ws.getDSCollection().get("R"), back.loadDS("R"));
        assertEquals("sdbtest2", back.getURL("R").dbName);
    }

    @Test
    void workSpaceManagerMainAndOneWorkSpacePerDatabase() throws Exception {
        String s = capture(false, () -> WorkSpaceManager.main(new String[0]));
        // Splitting on "should return" gives one more piece than there are matches, so 6 means six
        // printed checks.
        assertEquals(6, s.split("should return").length - 1, s);
        for (String line : s.split("\n"))
            if (line.contains("should return"))
                assertTrue(line.matches(".*should return '(.*)'-->\\1"), line);
        WorkSpace w = WorkSpaceManager.getWorkSpace(URL1);
        // A URL built separately with the same values gets the same workspace, so workspaces are
        // looked up by value.
        assertSame(w, WorkSpaceManager.getWorkSpace(new URL("sdbtest", "sdb", "sdb", DBIF.MYSQL)));
        assertNotSame(w, WorkSpaceManager.getWorkSpace(URL2));
        assertEquals("sdbtest2", WorkSpaceManager.getWorkSpace(URL2).getName());
    }

    @Test
    void wrongPasswordOrMissingDatabaseIsReported() throws Exception {
        // The constructor returns without throwing, and the failure shows up only on stderr.
        String e = capture(true, () -> new MySQLDBIF(new URL("sdbtest", "sdb", "wrong", DBIF.MYSQL)));
        assertTrue(e.contains("DBIF.<init>: can't make a connection to database sdbtest"), e);
        // loadDS on a database that does not exist returns null and prints both errors.
        e = capture(true, () -> assertNull(new WorkSpace(new URL("sdbnone", "sdb", "sdb", DBIF.MYSQL)).loadDS("A")));
        assertTrue(e.contains("can't make a connection to database sdbnone"), e);
        assertTrue(e.contains("DBIF.loadDS: SQL error from loadDS"), e);
    }

    /** Each DataSource row points at its own bounds and record rows, also for a later write. */
    @Test
    void idsOfLaterWritesContinueAfterTheStoredOnes() throws Exception {
        // written() stores DSIDs 1 to 7, so P2 gets 8, and writing the workspace again adds no
        // row.
        WorkSpace ws = written();
        DataSource extra = DataSource.create("P2", "ds/attr.xfdl");
        ws.getDSCollection().add(extra);
        capture(true, () -> ws.getDBConnection().writeDS("P2", ws));
        capture(true, () -> ws.getDBConnection().writeWorkSpace(ws));   // nothing new to write
        assertEquals(List.of("8 P2 2 AOBFDS"), rows("sdbtest",
            "select DSID, DSName, ISDIM, DataSourceType from DataSource where DSID > 7"));
        for (int i = 0; i < ws.getDSCollection().size(); i++) {
            DataSource ds = ws.getDSCollection().get(i);
            // The first three columns are split by blanks: BoundsID, RecordID and the type code.
            String ids = rows("sdbtest", "select BoundsID, RecordID, DataSourceType from DataSource where DSName = '"
                              + ds.getName() + "'").get(0);
            String[] id = ids.split(" ");
            StringBuilder b = new StringBuilder();
            // There is one Bounds row per axis, ordered by Axis, so the text "[lower upper]..."
            // lines up with the ISBounds axes.
            for (String r : rows("sdbtest", "select LowerBounds, UpperBounds from Bounds where BoundsID = "
                                 + id[0] + " order by Axis"))
                b.append("[").append(r).append("]");
            ISBounds bd = ds.getBounds();
            StringBuilder want = new StringBuilder();
            for (int a = 0; a < bd.dim(); a++)
                want.append("[").append(bd.copyLower().getCoord(a)).append(" ")
                    .append(bd.copyUpper().getCoord(a)).append("]");
            assertEquals(want.toString(), b.toString(), ds.getName());
            // V, whose type code is VRDS, is left out of the record check.
            if (!id[2].equals("VRDS"))
                assertEquals(List.of(ds.getRecordDescriptor().getFieldNames()), rows("sdbtest",
                    "select FieldName from Record where RecordID = " + id[1] + " order by FieldPosition"), ds.getName());
        }
    }

    @Test
    void axisOrderingRowsHoldOnlyMovedAxes() throws Exception {
        WorkSpace ws = written();
        // Only DSID 2 (T, ordering 1 0) has rows. After loading, the orderings of T and P still
        // print the same.
        assertEquals(List.of("2 0 0 1", "2 1 1 0"), rows("sdbtest", "select * from AxisOrdering"));
        WorkSpace back = loaded(URL1);
        for (String n : new String[] {"T", "P"})
            assertEquals(ws.getDSCollection().get(n).getAxisOrdering().toString(),
                         back.getDSCollection().get(n).getAxisOrdering().toString(), n);
    }

    @Test
    void componentFieldAndBoundsMappings() throws Exception {
        WorkSpace ws = written();
        // J (3) = A (1) fields 0, 1 and T (2) field 1 as field 2; K (4) = A(1..2, 1..2) at (0..1, 0..1)
        assertEquals(List.of("3 1 1", "3 2 2", "4 1 4", "5 2 null"),
                     rows("sdbtest", "select CompositeDSID, ComponentDSID, AttributeProjectionID from Component"));
        // Projection 2 puts component field 1 at composite position 2.
        assertEquals(List.of("2 1"), rows("sdbtest",
            "select CompositePosition, ComponentPosition from AttributeProjection where AttributeProjectionID = 2"));
        // Per axis, K's composite bounds are 0..1 and its component bounds on A are 1..2, for both
        // axes.
        assertEquals(List.of("0 1 1 2", "0 1 1 2"), rows("sdbtest",
            "select a.LowerBounds, a.UpperBounds, b.LowerBounds, b.UpperBounds from Component c join Bounds a"
            + " on a.BoundsID = c.CompositeBoundsID join Bounds b on b.BoundsID = c.ComponentBoundsID"
            + " and b.Axis = a.Axis where c.CompositeDSID = 4 order by a.Axis"));
        WorkSpace back = loaded(URL1);
        for (String n : new String[] {"J", "K"}) {
            CompositeDataSource a = (CompositeDataSource) ws.getDSCollection().get(n);
            CompositeDataSource b = (CompositeDataSource) back.getDSCollection().get(n);
            for (int i = 0; i < a.getComponentDataSources().length; i++) {
                assertEquals(a.getFIDMappers()[i], b.getFIDMappers()[i], n + i);
                assertTrue(a.getComponentBounds()[i].equals(b.getComponentBounds()[i]), n + i);
                assertTrue(a.getCompositeBounds()[i].equals(b.getCompositeBounds()[i]), n + i);
            }
        }
    }

    @Test
    void userAndRangedTypeRows() throws Exception {
        written();
        // The user types come after the base types as 33 and 34, both with base type 8, which
        // showAll lists as float. Only prob has a range, 0 to 1000.
        assertEquals(List.of("33 kelvin 8 null", "34 prob 8 null"), rows("sdbtest", "select * from Type where TypeID > 11"));
        assertEquals(List.of("33 0 null null  kelvin", "34 0 0 1000  prob"), rows("sdbtest", "select * from `Range`"));
        // U's two fields, in field order, refer to the two new types.
        assertEquals(List.of("33", "34"), rows("sdbtest", "select TypeID from Record where RecordID = "
            + "(select RecordID from DataSource where DSName = 'U') order by FieldPosition"));
        TypeTable t = loaded(URL1).getTypeTable();
        assertEquals(UserType.class, t.get("kelvin").getClass());
        RangedType prob = (RangedType) t.get("prob");
        // The storage type prints as 8, and the loaded range bounds come back as doubles.
        assertEquals("8 0.0 1000.0", prob.getStorageType() + " " + prob.getLowValue() + " " + prob.getHighValue());
    }
}
