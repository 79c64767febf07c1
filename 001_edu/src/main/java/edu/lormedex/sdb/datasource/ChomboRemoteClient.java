package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.RecordDescriptor;

/**
 * The client side of a ChomboDataSource served by a remote data server. A remote source reads
 * any block shape, so CacheMaker gives it cache blocks without checking them against a file
 * layout; it only tests for this type. Concrete clients supply the reading methods.
 */
public abstract class ChomboRemoteClient extends DataSource {

    protected ChomboRemoteClient(String name, RecordDescriptor recordDesc, ISBounds bounds) {
        super(name, recordDesc, bounds);
    }
}
