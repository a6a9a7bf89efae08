package kd.bos.bundle;

import java.text.MessageFormat;

/**
 * Stand-in for the host platform's resource bundles: no translations here, so the given text is
 * formatted with the arguments.
 */
public class BosRes {
    private BosRes() {
    }

    public static String get(String projectId, String resourceId, String text, Object... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
