/*
 * Sets up the host's side for the log ORM tests. A static block starts one local search cluster
 * for all tests and publishes tenant t1's account list, naming that cluster both as a_es's main
 * cluster and as its archive cluster. Each test instance gets a new entity type (log1, log2 and so
 * on) with id, opdate, name and level columns, so each test's records go to an entity of its own.
 * Helpers set the request context, build records, read names, change a setting around one body,
 * and slice the cluster's request list.
 */
package kd.bos.logorm;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.archive.ArchiveRoute;
import kd.bos.entity.query.ORMEntityInvokerImpl;
import kd.bos.util.ConfigurationUtil;
import stubs.searchcluster.SearchCluster;

/**
 * The host's part for the tests: one search cluster stand-in, tenant "t1" with a search-cluster
 * account "a_es" (its archive cluster under key "arc") and a database account "a_db", and a fresh
 * log entity for each test.
 */
abstract class LogORMTestSupport {
    /**
     * Tests read its request list from a saved size onward, so requests from earlier steps and
     * tests are skipped.
     */
    static final SearchCluster CLUSTER;
    /**
     * Numbers the entities; being atomic, it hands out distinct numbers even if instances are
     * created concurrently.
     */
    private static final AtomicInteger ENTITIES = new AtomicInteger();

    static {
        try {
            // Port 0 is passed, and the port actually in use is read back with getPort for the
            // tenant data.
            CLUSTER = new SearchCluster(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String cluster = "{\"name\":\"local\",\"number\":\"local\",\"passwd\":\"\",\"urls\":"
                + "[{\"schema\":\"http\",\"ip\":\"127.0.0.1\",\"port\":" + CLUSTER.getPort() + "}]}";
        // Both accounts belong to tenant t1: a_es has isEslogEnable true and an esArchiveCluster
        // under key arc on the same cluster, while a_db has it false.
        ConfigurationUtil.setProperty("mc.tenant.t1.data", "["
                + "{\"datacenternumber\":\"es_acct\",\"datacenterid\":\"a_es\",\"isEslogEnable\":true,\"esCluster\":" + cluster
                + ",\"esArchiveCluster\":[{\"key\":\"arc\",\"name\":\"archive\",\"esCluster\":" + cluster + "}]},"
                + "{\"datacenternumber\":\"db_acct\",\"datacenterid\":\"a_db\",\"isEslogEnable\":false}]");
    }

    /**
     * Field initializers run per test instance, and JUnit creates one instance per test method by
     * default, so each test gets its own entity.
     */
    final DynamicObjectType type = newEntity();
    final String entity = type.getName();

    /**
     * The counter makes names and aliases unique, so t_log1, t_log2 and so on map to separate
     * tables and index names.
     */
    static DynamicObjectType newEntity() {
        int n = ENTITIES.incrementAndGet();
        DynamicObjectType type = new DynamicObjectType("log" + n);
        type.setAlias("t_log" + n);
        type.setPrimaryKey(property(type, "id", Long.class));
        property(type, "opdate", Date.class);
        property(type, "name", String.class);
        property(type, "level", Integer.class);
        ORMEntityInvokerImpl.register(type);
        return type;
    }

    static DynamicSimpleProperty property(DynamicObjectType type, String name, Class<?> javaType) {
        DynamicSimpleProperty property = new DynamicSimpleProperty(name, javaType, null);
        // Each column name is the property name with an f prefix, such as fname, which the request
        // assertions look for.
        property.setAlias("f" + name);
        type.registerSimpleProperty(property);
        return property;
    }

    /**
     * Also clears any archive route a previous test left on the thread, so queries read live data.
     */
    static void account(String accountId) {
        RequestContextInfo.set("t1", accountId);
        ArchiveRoute.set(null);
    }

    /**
     * Records named n1..n{count} with levels 1..count, n1 the newest.
     */
    List<DynamicObject> records(int count) {
        List<DynamicObject> records = new ArrayList<>();
        // Each opdate is i seconds before now: n1 at now minus 1 s, n3 at now minus 3 s, so
        // newest-first queries return n1 first.
        long now = System.currentTimeMillis();
        for (int i = 1; i <= count; i++) {
            DynamicObject record = new DynamicObject(type);
            record.set("name", "n" + i);
            record.set("level", i);
            record.set("opdate", new Date(now - i * 1000L));
            records.add(record);
        }
        return records;
    }

    /**
     * Returns the name of each record, in collection order.
     */
    static List<Object> names(DynamicObjectCollection records) {
        List<Object> names = new ArrayList<>();
        records.forEach(record -> names.add(record.get("name")));
        return names;
    }

    /**
     * Runs the body with a setting changed, then sets it back.
     */
    static void withSetting(String key, String value, String restore, Runnable body) {
        ConfigurationUtil.setProperty(key, value);
        try {
            body.run();
        } finally {
            ConfigurationUtil.setProperty(key, restore);
        }
    }

    /**
     * Returns the requests after the first from ones; tests pass the size they took before the
     * step they check.
     */
    List<String> requestsSince(int from) {
        List<String> requests = CLUSTER.getRequests();
        return requests.subList(from, requests.size());
    }
}
