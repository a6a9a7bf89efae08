package kd.bos.exception;

/**
 * Stand-in for the host platform's error codes: the ones this module raises.
 */
public class BosErrorCode {
    public static final ErrorCode dataSource = new ErrorCode("bos.dataSource");
    public static final ErrorCode logorm = new ErrorCode("bos.logorm");
    public static final ErrorCode logormWarn = new ErrorCode("bos.logormWarn");

    private BosErrorCode() {
    }
}
