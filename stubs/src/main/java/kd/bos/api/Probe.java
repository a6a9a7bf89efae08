package kd.bos.api;

/**
 * Stand-in for the host platform's call probe: plain, it records nothing.
 */
public class Probe {
    private Probe() {
    }

    public static void touch(String name) {
        // nothing to record outside the host platform
    }
}
