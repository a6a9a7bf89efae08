/*
 * Unchecked exception that carries a message and, through the second constructor, the cause it
 * wraps.
 */
package kd.bos.logorm.exception.es;

/**
 * Extends RuntimeException directly, like CharacterNotSupportedException.
 */
public class IndexNotFoundException extends RuntimeException {
    public IndexNotFoundException(String message) {
        super(message);
    }

    public IndexNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
