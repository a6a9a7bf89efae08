/*
 * Unchecked exception with a message and an optional wrapped cause, so no throws clause is needed.
 */
package kd.bos.logorm.exception.es;

/**
 * Extends RuntimeException directly, like CharacterNotSupportedException.
 */
public class TypeMissingException extends RuntimeException {
    public TypeMissingException(String message) {
        super(message);
    }

    public TypeMissingException(String message, Throwable cause) {
        super(message, cause);
    }
}
