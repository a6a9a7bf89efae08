/*
 * Runs a short walk through the log ORM for one tenant with two accounts. It sets
 * logorm.request.log.enable to false, starts a local search cluster and registers a demo_log
 * entity type with four columns. It then publishes the tenant's account list: the first account
 * has isEslogEnable true and points at the cluster's port, the second has it false. runJobs sets
 * the request context for each account, lets LogORM.create pick the backend, and runs insert,
 * query, update, count and delete on it. The entity and the tenant data must both be in place
 * before the first LogORM call.
 */
package kd.bos.logorm.example;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.RequestContextInfo;
import kd.bos.entity.query.ORMEntityInvokerImpl;
import kd.bos.logorm.LogORM;
import kd.bos.logorm.datasource.es.RestClientFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ConfigurationUtil;
import stubs.searchcluster.SearchCluster;

/**
 * Does the platform's part (search cluster, entity type, tenant configuration, request context),
 * then runs the log jobs on an account that writes to the search cluster and on one that writes to
 * the database.
 */
public class LogORMExample {

    public static void main(String[] args) throws Exception {
        ConfigurationUtil.setProperty("logorm.request.log.enable", "false");
        // The finally block below sits inside this try-with-resources, so the cluster clients are
        // cleared before the cluster itself is closed.
        try (SearchCluster cluster = new SearchCluster(0)) {
            DynamicObjectType type = new DynamicObjectType("demo_log");
            type.setAlias("t_demo_log");
            // property returns the property it registered, so the id column can be handed straight
            // to setPrimaryKey as the primary key.
            type.setPrimaryKey(property(type, "id", "fid", Long.class));
            property(type, "opdate", "fopdate", java.util.Date.class);
            property(type, "name", "fname", String.class);
            property(type, "level", "flevel", Integer.class);
            // Registering makes the type known by the name demo_log, which query, count and delete
            // below pass as a plain string.
            ORMEntityInvokerImpl.register(type);

            // The demo in the key matches the tenant id that runJobs puts in the request context,
            // and datacenterid 1001 and 1002 are the accounts it loops over. The URL uses the port
            // the running cluster reports, so this must come after the cluster starts.
            ConfigurationUtil.setProperty("mc.tenant.demo.data", "["
                    + "{\"datacenternumber\":\"es_account\",\"datacenterid\":\"1001\",\"isEslogEnable\":true,"
                    + "\"esCluster\":{\"name\":\"local\",\"number\":\"local\",\"passwd\":\"\",\"urls\":"
                    + "[{\"schema\":\"http\",\"ip\":\"127.0.0.1\",\"port\":" + cluster.getPort() + "}]}},"
                    + "{\"datacenternumber\":\"db_account\",\"datacenterid\":\"1002\",\"isEslogEnable\":false}]");

            // The finally runs even when a job throws, so the cached cluster clients are dropped
            // in every case.
            try {
                runJobs(type);
            } finally {
                // the host shuts down: the module's cluster clients are closed
                RestClientFactory.clearCache();
            }
        }
    }

    private static void runJobs(DynamicObjectType type) {
            // 1001 is configured with a cluster and isEslogEnable true, 1002 with isEslogEnable
            // false, so the same jobs run once on each kind of backend.
            for (String account : new String[]{"1001", "1002"}) {
                // The context must be set before create, because create chooses its backend from
                // the current tenant and account.
                RequestContextInfo.set("demo", account);
                LogORM orm = LogORM.create();
                System.out.println("== account " + account + ": " + orm.getClass().getSimpleName());

                List<DynamicObject> logs = new ArrayList<>();
                // Three records named log 1 to log 3 with levels 1 to 3; id and opdate are left
                // unset.
                for (int i = 1; i <= 3; i++) {
                    DynamicObject log = new DynamicObject(type);
                    log.set("name", "log " + i);
                    log.set("level", i);
                    logs.add(log);
                }
                // insert returns one id per record, so ids.length is 3 here.
                long[] ids = orm.insert(logs);
                System.out.println("inserted " + ids.length + " records");

                // level >= 2 matches the records with levels 2 and 3; from 0 and count 10 read at
                // most ten rows.
                QFilter[] levelAtLeast2 = {new QFilter("level", ">=", 2)};
                DynamicObjectCollection found = orm.query("demo_log", "id,name,level,opdate", levelAtLeast2, 0, 10);
                print("level >= 2", found);

                // get(0) relies on the query having found something; with levels 2 and 3 stored it
                // found two records.
                DynamicObject first = found.get(0);
                first.set("name", first.get("name") + " (updated)");
                // The queried record carries its id, which update needs; the call returns the
                // number of records updated, here 1.
                System.out.println("updated " + orm.update(List.of(first)) + " record");
                // A null filter counts every record of the entity: 3 if the store held none
                // before.
                System.out.println("count: " + orm.count("demo_log", null));

                // Deleting level = 1 removes one record, so the next count reads one less than
                // before.
                System.out.println("deleted " + orm.delete("demo_log", new QFilter[]{new QFilter("level", "=", 1)}) + " record");
                System.out.println("count: " + orm.count("demo_log", null));
                print("all", orm.query("demo_log", "id,name,level,opdate", null, 0, 10));
            }
    }

    /**
     * Registers a simple property whose name is used with get and set and whose alias is the
     * column name, for example fname for name.
     */
    private static DynamicSimpleProperty property(DynamicObjectType type, String name, String column, Class<?> javaType) {
        DynamicSimpleProperty property = new DynamicSimpleProperty(name, javaType, null);
        property.setAlias(column);
        type.registerSimpleProperty(property);
        return property;
    }

    /**
     * Prints the title, then one line per record; an empty collection prints only the title.
     */
    private static void print(String title, DynamicObjectCollection records) {
        System.out.println(title + ":");
        for (DynamicObject record : records) {
            System.out.println("  id=" + record.get("id") + " name=" + record.get("name") + " level=" + record.get("level")
                    + " opdate=" + record.get("opdate"));
        }
    }
}
