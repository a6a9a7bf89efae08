/*
 * Runs each job on the a_es account against the local search cluster. It checks both the records
 * that come back and the raw requests the cluster recorded. A test notes the size of the request
 * list before the step it cares about and reads only what follows through requestsSince. Covered
 * are insert, update, save, cursor paging, DataSet queries, count, delete with and without
 * server-side filter translation, refresh policy from a LogORMContext, mapping sync for a new
 * column, and reading through an archive route. withSetting restores every setting a test changes.
 */
package kd.bos.logorm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.archive.ArchiveRoute;
import kd.bos.exception.KDException;
import kd.bos.logorm.client.es.RefreshPolicy;
import kd.bos.logorm.datasource.es.ESDataSource;
import kd.bos.logorm.datasource.es.RestClientFactory;
import kd.bos.logorm.impl.DataEntityMetaProvider;
import kd.bos.logorm.impl.ElasticFieldSync;
import kd.bos.logorm.impl.LogORMContext;
import kd.bos.logorm.impl.LogORMContextAutoCloseable;
import kd.bos.orm.query.QFilter;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The search-cluster jobs, each from its start as the platform calls it.
 */
class ElasticJobsTest extends LogORMTestSupport {

    @BeforeEach
    void searchClusterAccount() {
        account("a_es");
    }

    @Test
    void insertFillsIdsAndOpDatesAndCreatesTheDayIndex() {
        // The alias is upper-cased so the PUT assertion below can show that the index name uses
        // its lower-case form.
        type.setAlias(type.getAlias().toUpperCase());
        List<DynamicObject> records = records(3);
        // The first record has no opdate, so insert has to fill one in.
        records.get(0).set("opdate", null);
        int from = CLUSTER.getRequests().size();

        // insert sets each record's id to the id it returns at the same position.
        long[] ids = LogORM.create().insert(records);

        assertEquals(3, ids.length);
        for (int i = 0; i < 3; i++) {
            assertEquals(ids[i], records.get(i).get("id"));
        }
        assertTrue(records.get(0).get("opdate") != null);
        // The day index is created by a PUT whose name joins log, the account number es_acct, the
        // lower-cased alias and a suffix starting with 2; its mapping contains fname.
        assertTrue(requestsSince(from).stream().anyMatch(r -> r.startsWith("PUT log-es_acct-" + type.getAlias().toLowerCase() + "-2")
                && r.contains("\"fname\"")));
        // records gives n1 the newest opdate, so n1, n2, n3 is newest first.
        assertEquals(List.of("n1", "n2", "n3"), names(LogORM.create().query(entity, "id,name", null, 0, 10)));
    }

    @Test
    void updateSendsOnlyTheChangedFieldsById() {
        List<DynamicObject> records = records(2);
        long[] ids = LogORM.create().insert(records);
        // Only id, opdate and name are set on the change; level stays unset and must not be sent.
        DynamicObject change = new DynamicObject(type);
        change.set("id", ids[1]);
        change.set("opdate", records.get(1).get("opdate"));
        change.set("name", "renamed");
        int from = CLUSTER.getRequests().size();

        assertEquals(1, LogORM.create().update(List.of(change)));

        // The update goes out as a bulk request whose partial doc holds fname but not flevel.
        String bulk = requestsSince(from).stream().filter(r -> r.startsWith("POST _bulk")).findFirst().get();
        assertTrue(bulk.contains("\"doc\":{") && bulk.contains("\"fname\":\"renamed\"") && !bulk.contains("flevel"));
        DynamicObjectCollection all = LogORM.create().query(entity, "name,level", null, 0, 10);
        // Level 2 is still stored for the renamed record, so the partial doc left the unsent field
        // alone.
        assertEquals(List.of("n1", "renamed"), names(all));
        assertEquals(2, all.get(1).get("level"));
    }

    @Test
    void saveWritesOrOverwritesById() {
        List<DynamicObject> records = records(2);
        // The first save assigns ids. Saving the same records again returns the same ids and
        // overwrites the stored records rather than adding new ones.
        long[] ids = InnerLogORM.create().save(records);
        records.get(0).set("name", "overwritten");

        assertArrayEquals(ids, InnerLogORM.create().save(records));
        assertEquals(List.of("overwritten", "n2"), names(LogORM.create().query(entity, "name", null, 0, 10)));
    }

    @Test
    void queryFiltersAndReturnsNewestFirstThroughTheCursor() {
        LogORM.create().insert(records(5));
        int from = CLUSTER.getRequests().size();
        // With fetch size 2, the four matches come in two pages, and exactly one recorded request
        // mentions the cursor.
        withSetting("logorm.fetch_size", "2", "10000", () -> {
            DynamicObjectCollection found = LogORM.create().query(entity, "id,name,level,opdate",
                    new QFilter[]{new QFilter("level", ">", 1)}, 0, 10);
            assertEquals(List.of("n2", "n3", "n4", "n5"), names(found));
            // opdate comes back as a java.util.Date, not as the text the cluster stores.
            assertTrue(found.get(0).get("opdate") instanceof java.util.Date);
        });
        assertEquals(1, requestsSince(from).stream().filter(r -> r.contains("\"cursor\"")).count());
    }

    @Test
    void queryDataSetReturnsTheRows() {
        LogORM.create().insert(records(3));
        // Row columns follow the field list: column 0 is name, column 1 is level.
        try (DataSet rows = LogORM.create().queryDataSet(entity, "name,level", new QFilter[]{new QFilter("level", "<=", 2)}, 0, 10)) {
            Row first = rows.next();
            assertEquals("n1", first.get(0));
            assertEquals(1, first.get(1));
            assertEquals("n2", rows.next().get(0));
            assertFalse(rows.hasNext());
        }
    }

    @Test
    void countCountsTheMatchingRecords() {
        LogORM.create().insert(records(4));
        assertEquals(4, LogORM.create().count(entity, null));
        // Of the in list, only 1 and 3 exist among levels 1 to 4; 9 matches nothing.
        assertEquals(2, LogORM.create().count(entity, new QFilter[]{new QFilter("level", "in", new int[]{1, 3, 9})}));
    }

    @Test
    void deleteRemovesTheMatchingRecordsWithTheServerOrTheModuleTranslating() {
        List<DynamicObject> records = records(7);
        // n%7 holds a literal percent sign that the escaped like below must match as a character.
        records.get(6).set("name", "n%7");
        LogORM.create().insert(records);
        assertEquals(1, LogORM.create().delete(entity, new QFilter[]{new QFilter("name", "=", "n1")}));
        // With server translation off, the module translates these filters itself; the setting
        // goes back to true afterwards.
        withSetting("logorm.use_server_translate_filter", "false", "true", () -> {
            // n\\% matches the percent sign literally and _ matches one character, so only n%7 is
            // deleted.
            assertEquals(1, LogORM.create().delete(entity, new QFilter[]{new QFilter("name", "like", "n\\%_")}));
            // A List works as the in value: levels 2 and 3 are deleted, which leaves levels 4, 5
            // and 6.
            assertEquals(2, LogORM.create().delete(entity, new QFilter[]{new QFilter("level", "in", List.of(2, 3))}));
            // Chained left to right, this is (4 or 5) and >= 5, so only level 5 is deleted; read
            // the other way it would also take 4.
            assertEquals(1, LogORM.create().delete(entity, new QFilter[]{
                    new QFilter("level", "=", 4).or(new QFilter("level", "=", 5)).and(new QFilter("level", ">=", 5))}));
            // (4 and >= 5) or 6 deletes only level 6, leaving n4.
            assertEquals(1, LogORM.create().delete(entity, new QFilter[]{
                    new QFilter("level", "=", 4).and(new QFilter("level", ">=", 5)).or(new QFilter("level", "=", 6))}));
        });
        assertEquals(List.of("n4"), names(LogORM.create().query(entity, "name", null, 0, 10)));
    }

    @Test
    void writeInsideContextSendsItsRefreshPolicy() {
        // The refresh policy applies only to writes made between setup and the close of what setup
        // returns.
        LogORMContext context = LogORMContext.create();
        context.setRefreshPolicy(RefreshPolicy.WAIT_FOR);
        int from = CLUSTER.getRequests().size();
        try (LogORMContextAutoCloseable ignored = context.setup()) {
            LogORM.create().insert(records(2));
        }
        LogORM.create().insert(records(1));

        List<String> bulks = requestsSince(from).stream().filter(r -> r.startsWith("POST _bulk")).toList();
        // wait_for is sent as the refresh parameter of the first bulk; the write made after close
        // sends none.
        assertTrue(bulks.get(0).startsWith("POST _bulk?refresh=wait_for\n"));
        assertTrue(bulks.get(1).startsWith("POST _bulk\n"));
    }

    @Test
    void fieldSyncAddsNewColumnsToTheExistingIndexes() {
        LogORM.create().insert(records(1));
        // The remark column is added after the index exists, so the mapping lacks fremark and a
        // query for it fails.
        property(type, "remark", String.class);
        assertThrows(KDException.class, () -> LogORM.create().query(entity, "remark", null, 0, 10));

        // The sync sends one mapping PUT over all of the entity's day indexes, carrying only the
        // new column.
        ElasticFieldSync.update(entity, DataEntityMetaProvider.create().getEntityMetadata(entity));

        assertTrue(CLUSTER.getRequests().stream().anyMatch(r -> r.startsWith("PUT /log-es_acct-" + type.getAlias() + "-*/_mapping")
                && r.contains("fremark") && !r.contains("fname")));
        // After the sync the remark query works and returns the one stored record.
        assertEquals(1, LogORM.create().query(entity, "remark", null, 0, 10).size());
    }

    @Test
    void archiveRouteReadsTheArchiveClusterAndRefusesWrites() throws Exception {
        // Puts one document straight into an index whose name starts with
        // log-archive-es_acct-$2025-, which the archive route set below is expected to read.
        post("_bulk", "{\"index\":{\"_index\":\"log-archive-es_acct-$2025-" + type.getAlias() + "-20250101\",\"_id\":\"7\"}}\n"
                + "{\"fid\":7,\"fname\":\"archived\",\"flevel\":1,\"fopdate\":\"2025-01-01T00:00:00.000Z\"}\n");
        LogORM.create().insert(records(1));
        // The route maps log to arc$2025, and its arc matches the key of the account's
        // esArchiveCluster entry in the tenant data.
        ArchiveRoute.set(new ArchiveRoute(Map.of("log", "arc$2025")));

        assertEquals(List.of("archived"), names(LogORM.create().query(entity, "name", null, 0, 10)));
        // Invalidating from another thread still makes the next getClient for the same tenant and
        // account return a different instance.
        ESDataSource archive = RestClientFactory.getClient("t1", "a_es");
        Thread invalidation = new Thread(() -> RestClientFactory.invalidDataSource("t1", "a_es"));
        invalidation.start();
        invalidation.join();
        assertNotSame(archive, RestClientFactory.getClient("t1", "a_es"));
        // While the archive route is set, writes are refused with a KDException.
        KDException refused = assertThrows(KDException.class, () -> LogORM.create().insert(records(1)));
        assertTrue(refused.getMessage().contains("Can not save data in archive datasource."));
        // Clearing the route makes queries read the live indexes again, which hold no archived
        // record.
        ArchiveRoute.set(null);
        assertNotEquals(List.of("archived"), names(LogORM.create().query(entity, "name", null, 0, 10)));
    }

    /**
     * Posts the body straight to the cluster's HTTP port, bypassing the module, and requires
     * status 200.
     */
    private static void post(String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + CLUSTER.getPort() + "/" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }
}
