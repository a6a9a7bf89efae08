/*
 * Tests that LogORM.create picks its backend from the current account unless a LogORMImplContext
 * on the thread forces one. Nested contexts hand the choice back to the outer context when closed.
 * The second test checks that each insert, update, delete and query adds one sample to the
 * matching cost attribute of the kd.bos.logorm:name=logorm MBean. Sizes are read before and after
 * the jobs, so samples left by earlier tests do not matter. It also checks that a query run with
 * stack tracing on shows up in the slow-query list.
 */
package kd.bos.logorm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import kd.bos.logorm.impl.LogORMDBImpl;
import kd.bos.logorm.impl.LogORMElasticImpl;
import kd.bos.logorm.impl.LogORMImplContext;
import kd.bos.logorm.metric.LogORMMetricService;
import kd.bos.orm.query.QFilter;
import org.junit.jupiter.api.Test;

/**
 * The backend choice and the metrics, across both backends.
 */
class BackendAndMetricsTest extends LogORMTestSupport {

    @Test
    void backendFollowsTheAccountUnlessAnImplContextOverridesItOnThisThread() {
        account("a_es");
        assertInstanceOf(LogORMElasticImpl.class, LogORM.create());
        // Inside a DB context the insert goes to the database even though the account is a_es,
        // which the direct LogORMDBImpl count of 2 confirms.
        try (LogORMImplContext db = LogORMImplContext.create(LogORMImplContext.StoreType.DB)) {
            LogORM.create().insert(records(2));
            assertEquals(2, new LogORMDBImpl().count(entity, null));
            try (LogORMImplContext elastic = LogORMImplContext.create(LogORMImplContext.StoreType.Elastic)) {
                assertInstanceOf(LogORMElasticImpl.class, LogORM.create());
            }
            // Closing the inner Elastic context restores the outer DB choice, not the account's.
            assertInstanceOf(LogORMDBImpl.class, LogORM.create());
        }
        assertInstanceOf(LogORMElasticImpl.class, LogORM.create());
        account("a_db");
        assertInstanceOf(LogORMDBImpl.class, LogORM.create());
    }

    @Test
    void everyWriteAndQueryIsTimedAndTracedQueriesKeepTheSlowest() throws Exception {
        account("a_es");
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("kd.bos.logorm:name=logorm");
        LogORMMetricService metrics = LogORMMetricService.getInstance();
        long inserts = size(server, name, "InsertCost");
        long updates = size(server, name, "UpdateCost");
        long deletes = size(server, name, "DeleteCost");
        long queries = size(server, name, "QueryCost");

        long[] ids = LogORM.create().insert(records(2));
        // The query feeding update also counts toward QueryCost, so together with the traced query
        // below the total rises by two.
        LogORM.create().update(LogORM.create().query(entity, "id,name,opdate", null, 0, 1));
        // Tracing is true only for this query and is set back to false afterwards; its slow entry
        // must carry the stack marker naming the entity.
        withSetting("logorm.trace_slow_query_stack", "true", "false", () ->
                LogORM.create().query(entity, "id", null, 0, 10));
        LogORM.create().delete(entity, new QFilter[]{new QFilter("id", "=", ids[0])});

        assertEquals(inserts + 1, size(server, name, "InsertCost"));
        assertEquals(updates + 1, size(server, name, "UpdateCost"));
        assertEquals(deletes + 1, size(server, name, "DeleteCost"));
        assertEquals(queries + 2, size(server, name, "QueryCost"));
        assertTrue(metrics.getSlowQueryTop10().stream().anyMatch(slow -> slow.getEntityName().equals(entity)
                && slow.getStack().contains("LogORM-Slow-Stack: " + entity)));
    }

    /**
     * Reads the size item of a composite cost attribute, which is the number of samples recorded
     * for that operation.
     */
    private static long size(MBeanServer server, ObjectName name, String attribute) throws Exception {
        return ((Number) ((CompositeData) server.getAttribute(name, attribute)).get("size")).longValue();
    }
}
