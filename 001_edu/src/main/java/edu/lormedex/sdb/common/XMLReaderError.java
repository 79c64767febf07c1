package edu.lormedex.sdb.common;

/**
 * An SDBError; constructing it is the report (see SDBError).
 */
public class XMLReaderError extends SDBError {
    public XMLReaderError(int errorLevel, String message) {
        super(errorLevel, new SDBException(message));
    }
}
