package kd.bos.exception;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform's exception: the message joins the arguments, and a Throwable
 * argument becomes the cause.
 */
public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(message(args), cause(args));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String message(Object[] args) {
        List<String> parts = new ArrayList<>();
        for (Object arg : args) {
            if (!(arg instanceof Throwable)) {
                parts.add(String.valueOf(arg));
            }
        }
        return String.join(", ", parts);
    }

    private static Throwable cause(Object[] args) {
        for (Object arg : args) {
            if (arg instanceof Throwable) {
                return (Throwable) arg;
            }
        }
        return null;
    }
}
