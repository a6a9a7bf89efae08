/*
 * Holds per-scope options, here a refresh policy; setup makes it the thread's current context
 * until the returned handle is closed.
 */
package kd.bos.logorm.impl;

import kd.bos.logorm.client.es.RefreshPolicy;

public class LogORMContext {
    private RefreshPolicy refreshPolicy;

    public static LogORMContext create() {
        return new LogORMContext();
    }

    public LogORMContextAutoCloseable setup() {
        return new LogORMContextAutoCloseable(this);
    }


    public RefreshPolicy getRefreshPolicy() {
        return refreshPolicy;
    }

    public void setRefreshPolicy(RefreshPolicy refreshPolicy) {
        this.refreshPolicy = refreshPolicy;
    }
}
