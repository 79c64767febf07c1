package edu.lormedex.sdb.common;

/**
 * An SDBError; constructing it is the report (see SDBError).
 */
public class IllegalArgumentError extends SDBError {
    public IllegalArgumentError(int errorLevel, String message) {
        super(errorLevel, new SDBException(message));
    }
}
