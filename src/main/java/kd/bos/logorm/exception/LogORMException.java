/*
 * Unchecked base exception for this log ORM layer; each constructor just passes its arguments to
 * RuntimeException, so methods can throw it without declaring it.
 */
package kd.bos.logorm.exception;

public class LogORMException extends RuntimeException {
    public LogORMException(String message) {
        super(message);
    }

    public LogORMException(String message, Throwable cause) {
        super(message, cause);
    }

    public LogORMException(Throwable cause) {
        super(cause);
    }

    public LogORMException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
