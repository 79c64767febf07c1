/*
 * Unchecked exception carrying an SDB error message, thrown by SDBError.
 */
package edu.lormedex.sdb.common;

public class SDBException extends RuntimeException {
    private static final long serialVersionUID = 0;

    public SDBException(String iStrMessage) {
        super(iStrMessage);
    }
}
