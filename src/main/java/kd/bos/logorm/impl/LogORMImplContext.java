/*
 * Forces the store type for code running on this thread. Creating a context pushes it onto a
 * per-thread chain, get turns the top entry into a new implementation instance, and close restores
 * the previous entry.
 */
package kd.bos.logorm.impl;

import kd.bos.logorm.LogORM;

public class LogORMImplContext implements AutoCloseable {
    private static final ThreadLocal<LogORMImplContext> CONTEXT = new ThreadLocal<>();

    private final StoreType storeType;
    private final LogORMImplContext parent;

    private LogORMImplContext(StoreType storeType) {
        this.storeType = storeType;
        this.parent = CONTEXT.get();
        CONTEXT.set(this);
    }

    @Override
    public void close() {
        //Context Chain
        CONTEXT.remove();
        if (this.parent != null) {
            CONTEXT.set(this.parent);
        }
    }


    public static LogORMImplContext create(StoreType storeType) {
        return new LogORMImplContext(storeType);
    }

    static LogORM get() {
        LogORMImplContext current = CONTEXT.get();
        // With no open context this returns null, and LogORMFactory then falls back to choosing by
        // request.
        if (current == null) {
            return null;
        }

        if (current.storeType == StoreType.Elastic) {
            return new LogORMElasticImpl();
        } else {
            return new LogORMDBImpl();
        }
    }

    public enum StoreType {
        Elastic, DB
    }
}
