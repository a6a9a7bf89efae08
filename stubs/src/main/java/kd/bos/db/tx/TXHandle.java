package kd.bos.db.tx;

/**
 * Stand-in for the host platform's transaction handle: plain, there is no transaction manager
 * here.
 */
public class TXHandle implements AutoCloseable {
    @Override
    public void close() {
        // no transaction to end
    }
}
