package edu.lormedex.sdb.common;

/**
 * An SDBError about mismatched dimensionality; when it throws, it throws a
 * DimensionalityException, which callers may catch.
 */
public class DimensionalityError extends SDBError {
    public DimensionalityError(int errorLevel, String message) {
        super(errorLevel, new DimensionalityException(message));
    }
}
