/*
 * Picks the LogORM implementation for the current call. A store type set by an open
 * LogORMImplContext on this thread wins; otherwise the request's tenant and account decide between
 * the elastic and database backends.
 */
package kd.bos.logorm.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.RequestContextInfo;
import kd.bos.logorm.LogORM;
import kd.bos.logorm.datasource.dc.MCApi;

public class LogORMFactory {

    private LogORMFactory() {
    }

    /**
     * The argument is ignored; the choice depends only on the thread and request context.
     */
    public static LogORM create(String entityName) {
        return create();
    }

    public static LogORM create(List<DynamicObject> dynamicObjects) {
        return create();
    }

    public static LogORM create() {
        LogORM instance = createByContext();
        if (instance != null) {
            return instance;
        }

        RequestContextInfo rc = RequestContextInfo.get();
        String tenantId = rc.getTenantId();
        String accountId = rc.getAccountId();
        if (MCApi.create().enableElastic(tenantId, accountId)) {
            return new LogORMElasticImpl();
        } else {
            return new LogORMDBImpl();
        }
    }

    private static LogORM createByContext() {
        return LogORMImplContext.get();
    }
}
