package kd.bos.exception;

/**
 * Stand-in for the host platform's error code.
 */
public class ErrorCode {
    private final String code;

    public ErrorCode(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }
}
