package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.SDBError;
import edu.lormedex.sdb.common.SDBException;

/**
 * An SDBError about a data file; constructing it is the report (see SDBError).
 */
public class FileError extends SDBError {
    public FileError(int errorLevel, String message) {
        super(errorLevel, new SDBException(message));
    }
}
