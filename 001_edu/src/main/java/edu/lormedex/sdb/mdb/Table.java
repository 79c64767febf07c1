/*
 * Holds the SQL text of the metadata schema as three static string arrays: eleven create-table
 * statements, eleven inserts that seed the Type table with the base types, and eleven drops. The
 * class only holds text; it opens no connection and runs no statement. The create and drop arrays
 * name the same tables in the same order, so sql[i] and drop[i] concern the same table.
 */
package edu.lormedex.sdb.mdb;

/**
 * The statements that make, fill and remove the tables of the metadata
 * database (see DBIF.createTable and DBIF.dropTable). The column order of
 * each table is the order in which DBIF's statements write and read it.
 * Range is a reserved word in MySQL and MariaDB, so its name is quoted.
 */
class Table {

    /**
     * Several tables keep one row per item of a list. Bounds has a row per axis, keyed by
     * (BoundsID, Axis); Record has a row per field, keyed by (RecordID, FieldPosition);
     * AxisOrdering has a row per axis of a DSID. AttributeProjection, Component and Range declare
     * no primary key, so the database accepts duplicate rows there. Type.RecordID may be null, and
     * the base types leave it NULL.
     */
    static final String[] sql = {
        "create table DataSource (DSID bigint not null primary key, DSName varchar(255) not null, "
            + "ISDIM int not null, BoundsID bigint, DataSourceType varchar(16) not null, "
            + "RecordID bigint, Des varchar(255))",
        "create table PhysicalDS (DSID bigint not null primary key, URL varchar(1024), "
            + "FileOffset bigint, FieldLayout int, Endianness varchar(32))",
        "create table AxisOrdering (DSID bigint not null, Axis int not null, Source int not null, "
            + "Destination int not null, primary key (DSID, Axis))",
        "create table Bounds (BoundsID bigint not null, Axis int not null, LowerBounds int not null, "
            + "UpperBounds int not null, primary key (BoundsID, Axis))",
        "create table AttributeProjection (AttributeProjectionID bigint not null, "
            + "CompositePosition int not null, ComponentPosition int not null)",
        "create table Component (CompositeDSID bigint not null, ComponentDSID bigint not null, "
            + "AttributeProjectionID bigint, CompositeBoundsID bigint, ComponentBoundsID bigint)",
        "create table Record (RecordID bigint not null, FieldPosition int not null, "
            + "FieldName varchar(255) not null, TypeID bigint not null, "
            + "Replication int not null default 1, primary key (RecordID, FieldPosition))",
        "create table Type (TypeID bigint not null primary key, TypeName varchar(255) not null, "
            + "BaseType int not null, RecordID bigint)",
        "create table `Range` (TypeID bigint not null, Sequence int not null, Minimum double, "
            + "Maximum double, Name varchar(255))",
        "create table DBMapping (DBID bigint not null primary key, DBName varchar(255) not null, "
            + "UserName varchar(255), Password varchar(255), DBType int not null)",
        "create table DSMapping (DSID bigint not null primary key, OriginName varchar(255), "
            + "AliasName varchar(255), DBName varchar(255))"
    };

    /**
     * The base types, TypeID = BaseType = the StorageType code, named as
     * StorageType names them.
     */
    static final String[] baseType = {
        "insert into Type values(1, 'boolean', 1, NULL)",
        "insert into Type values(2, 'byte', 2, NULL)",
        "insert into Type values(3, 'unsigned byte', 3, NULL)",
        "insert into Type values(4, 'char', 4, NULL)",
        "insert into Type values(5, 'short', 5, NULL)",
        "insert into Type values(6, 'unsigned short', 6, NULL)",
        "insert into Type values(7, 'int', 7, NULL)",
        "insert into Type values(8, 'float', 8, NULL)",
        "insert into Type values(9, 'double', 9, NULL)",
        "insert into Type values(10, 'long', 10, NULL)",
        "insert into Type values(11, 'record', 11, NULL)"
    };

    /**
     * Every statement uses "if exists", so it succeeds when the table is absent, as on a new
     * database. Range is backquoted here just as in its create statement.
     */
    static final String[] drop = {
        "drop table if exists DataSource",
        "drop table if exists PhysicalDS",
        "drop table if exists AxisOrdering",
        "drop table if exists Bounds",
        "drop table if exists AttributeProjection",
        "drop table if exists Component",
        "drop table if exists Record",
        "drop table if exists Type",
        "drop table if exists `Range`",
        "drop table if exists DBMapping",
        "drop table if exists DSMapping"
    };
}
