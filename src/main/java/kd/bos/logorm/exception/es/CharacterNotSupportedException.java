/*
 * Unchecked exception outside the LogORMException hierarchy, so handlers catching LogORMException
 * do not catch it; constructors only forward their arguments.
 */
package kd.bos.logorm.exception.es;

public class CharacterNotSupportedException extends RuntimeException {
    public CharacterNotSupportedException(String message) {
        super(message);
    }

    public CharacterNotSupportedException(String message, Throwable cause) {
        super(message, cause);
    }
    public CharacterNotSupportedException(Throwable cause) {
        super(cause);
    }
}
