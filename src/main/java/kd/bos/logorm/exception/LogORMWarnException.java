/*
 * Subclass of LogORMException used for warning-level failures; catch blocks for LogORMException
 * also receive it, and each constructor only forwards to the parent.
 */
package kd.bos.logorm.exception;

public class LogORMWarnException extends LogORMException {
    public LogORMWarnException(String message) {
        super(message);
    }

    public LogORMWarnException(String message, Throwable cause) {
        super(message, cause);
    }

    public LogORMWarnException(Throwable cause) {
        super(cause);
    }

    public LogORMWarnException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
