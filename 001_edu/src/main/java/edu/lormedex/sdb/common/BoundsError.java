package edu.lormedex.sdb.common;

/**
 * An SDBError; constructing it is the report (see SDBError).
 */
public class BoundsError extends SDBError {
    public BoundsError(int errorLevel, String message) {
        super(errorLevel, new SDBException(message));
    }
}
