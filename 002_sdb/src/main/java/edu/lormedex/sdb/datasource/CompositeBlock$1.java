/*
 * Declares an empty package-private class with no members.
 */
package edu.lormedex.sdb.datasource;

class CompositeBlock$1 {}
