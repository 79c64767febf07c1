package edu.lormedex.sdb.common;

/**
 * An SDBError; constructing it is the report (see SDBError).
 */
public class MetaDataBaseError extends SDBError {
    public MetaDataBaseError(int errorLevel, String message) {
        super(errorLevel, new SDBException(message));
    }
}
