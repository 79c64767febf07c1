/*
 * Reports a database error by printing it to standard error and then, depending on a process-wide
 * reporting level, throwing the wrapped SDBException; building an SDBError is itself the report.
 * Every constructor runs through the private one, which logs first, so the message prints even
 * when it is then thrown.
 */
package edu.lormedex.sdb.common;

public class SDBError {
    public static final int AlwaysThrow = 0;
    public static final int ThrowFatalOnly = 1;
    public static final int NeverThrow = 2;

    public static final int Fatal = 0;
    public static final int Recoverable = 1;
    public static final int Warning = 2;

    /**
     * Shared by every SDBError; the default throws only for Fatal errors.
     */
    private static int errorReportingLevel = ThrowFatalOnly;

    private int errorLevel = Recoverable;
    protected SDBException exceptionObject = null;
    protected int throwerIndex = 0;

    public SDBError(int errorLevel, String message) {
        this(errorLevel, new SDBException(message), 1);
    }

    protected SDBError(int errorLevel, SDBException sdbex) {
        this(errorLevel, sdbex, 1);
    }

    private SDBError(int errorLevel, SDBException sdbex, int throwerLevel) {
        this.errorLevel = errorLevel;
        exceptionObject = sdbex;
        throwerIndex = throwerLevel;

        logError(sdbex);
        if (shouldThrowException()) {
            throw sdbex;
        }
    }

    public static void setErrorReportingLevel(int iLevel) {
        // Values above NeverThrow are clamped to it, so 5 becomes 2; negative values pass through
        // and reach the default case of shouldThrowException, which throws.
        errorReportingLevel = iLevel > NeverThrow ? NeverThrow : iLevel;
    }

    public static int getErrorReportingLevel() {
        return errorReportingLevel;
    }

    protected boolean shouldThrowException() {
        switch (getErrorReportingLevel()) {
            case ThrowFatalOnly:
                return errorLevel == Fatal;

            case NeverThrow:
                return false;
            default:
                return true;
        }
    }

    protected void logError(SDBException sdbex) {
        String throwerPrefix = "";
        // Element 0 is the frame where the exception was created, so index 1 names the method one
        // call level above it.
        StackTraceElement thrower = sdbex.getStackTrace()[throwerIndex];
        throwerPrefix = thrower.getClassName() + "." + thrower.getMethodName() + ": ";
        System.err.println("Granite error - " + throwerPrefix + sdbex.getMessage());

    }
}
