/*
 * Keeps a per-thread chain of LogORMContext scopes. Constructing one pushes it and remembers the
 * previous top; close puts that previous top back, or clears the slot when there was none. Nesting
 * works when scopes close in the reverse order of their creation.
 */
package kd.bos.logorm.impl;

public class LogORMContextAutoCloseable implements AutoCloseable {
    private static final ThreadLocal<LogORMContextAutoCloseable> CONTEXT = new ThreadLocal<>();
    private final LogORMContext context;
    private final LogORMContextAutoCloseable parent;

    LogORMContextAutoCloseable(LogORMContext context) {
        this.context = context;
        this.parent = CONTEXT.get();
        CONTEXT.set(this);
    }

    public static LogORMContextAutoCloseable get() {
        return CONTEXT.get();
    }

    @Override
    public void close() {
        //Context Chain
        CONTEXT.remove();
        if (this.parent != null) {
            CONTEXT.set(this.parent);
        }
    }

    public LogORMContext getContext() {
        return context;
    }
}
