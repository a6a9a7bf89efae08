/*
 * Unchecked exception holding a message and optionally a cause; callers need not declare or catch
 * it.
 */
package kd.bos.logorm.exception.es;

/**
 * Extends RuntimeException directly, like CharacterNotSupportedException.
 */
public class SqlParseException extends RuntimeException {
    public SqlParseException(String message) {
        super(message);
    }

    public SqlParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
