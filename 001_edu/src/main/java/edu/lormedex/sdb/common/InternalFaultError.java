package edu.lormedex.sdb.common;

/**
 * An SDBError; constructing it is the report (see SDBError).
 */
public class InternalFaultError extends SDBError {
    public InternalFaultError(int errorLevel, String message) {
        super(errorLevel, new SDBException(message));
    }
}
