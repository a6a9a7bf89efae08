package kd.bos.util;

/**
 * Stand-in for the host platform's marker of a deliberately ignored failure: plain.
 */
public class DisCardUtil {
    private DisCardUtil() {
    }

    public static void discard() {
        // the failure is ignored on purpose
    }
}
