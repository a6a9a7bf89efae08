/*
 * Runs the jobs on the a_db account, whose isEslogEnable is false, so LogORM.create returns the
 * database backend. One test goes through insert, update by id, delete by filter, query,
 * queryDataSet and count in sequence. The other builds a QueryRequest with QueryActionBuilder and
 * runs it through DatabaseClient directly, checking equality, in, and combined and filters.
 */
package kd.bos.logorm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logorm.client.DatabaseClient;
import kd.bos.logorm.impl.DataEntityMetaProvider;
import kd.bos.logorm.impl.QueryActionBuilder;
import kd.bos.logorm.request.QueryRequest;
import kd.bos.logorm.request.RequestContext;
import kd.bos.orm.query.QFilter;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The database jobs, through the platform ORM on H2.
 */
class DatabaseJobsTest extends LogORMTestSupport {

    @BeforeEach
    void databaseAccount() {
        account("a_db");
    }

    @Test
    void insertUpdateDeleteQueryAndCountThroughTheOrm() {
        LogORM orm = LogORM.create();
        long[] ids = orm.insert(records(3));
        assertEquals(3, ids.length);

        // The second record is read back by id so that update gets a record carrying its primary
        // key.
        DynamicObject second = orm.query(entity, "id,name,opdate", new QFilter[]{new QFilter("id", "=", ids[1])}, 0, 10).get(0);
        second.set("name", "renamed");
        assertEquals(1, orm.update(List.of(second)));
        // Level 3 belongs to n3, so n1 and the renamed n2 remain.
        assertEquals(1, orm.delete(entity, new QFilter[]{new QFilter("level", "=", 3)}));

        assertEquals(List.of("n1", "renamed"), names(orm.query(entity, "name,level", null, 0, 10)));
        assertEquals(2, orm.query(entity, "name,level", null, 0, 10).get(1).get("level"));
        // try-with-resources closes the DataSet; level > 1 leaves only the renamed record.
        try (DataSet rows = orm.queryDataSet(entity, "name", new QFilter[]{new QFilter("level", ">", 1)}, 0, 10)) {
            assertEquals("renamed", rows.next().get(0));
            assertFalse(rows.hasNext());
        }
        assertEquals(2, orm.count(entity, null));
    }

    @Test
    void deprecatedDatabaseClientRunsTheRequestAsSql() {
        long[] ids = LogORM.create().insert(records(4));

        assertEquals(List.of("n2"), namesFromClient(new QFilter("name", "=", "n2")));
        // The in value is a long array holding the ids of n1, n3 and n4, which skips n2.
        assertEquals(List.of("n1", "n3", "n4"), namesFromClient(new QFilter("id", "in", new long[]{ids[0], ids[2], ids[3]})));
        // is not null takes a null value; combined by and with level > 3, only n4 of the four
        // records matches.
        assertEquals(List.of("n4"), namesFromClient(new QFilter("name", "is not null", null).and(new QFilter("level", ">", 3))));
    }

    private List<Object> namesFromClient(QFilter filter) {
        DataEntityMetaProvider provider = DataEntityMetaProvider.create();
        // The request is built from the same metadata provider that the RequestContext below
        // wraps.
        QueryRequest request = new QueryActionBuilder(provider, entity, "name", new QFilter[]{filter}, 10, 0, false, null).build();
        List<Object> names = new ArrayList<>();
        // Each row's first column is the name; the DataSet is closed once its rows are copied out.
        try (DataSet rows = new DatabaseClient().query(new RequestContext(provider), request).getDataSet()) {
            rows.forEachRemaining(row -> names.add(row.get(0)));
        }
        return names;
    }
}
