/*
 * An SDBException subtype, so any handler catching SDBException also receives dimensionality
 * mismatches.
 */
package edu.lormedex.sdb.common;

/**
 * Thrown by DimensionalityError.
 */
public class DimensionalityException extends SDBException {
    private static final long serialVersionUID = 0;

    public DimensionalityException(String iStrMessage) {
        super(iStrMessage);
    }
}
