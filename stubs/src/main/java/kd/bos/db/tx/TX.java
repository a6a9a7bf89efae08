package kd.bos.db.tx;

/**
 * Stand-in for the host platform's transactions: plain, there is no transaction manager here.
 */
public class TX {
    private TX() {
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }

    public static TXHandle notSupported(String name) {
        return new TXHandle();
    }
}
