/*
 * Checks the rules the jobs rest on and the refusals the module makes. Filter operators, grouping
 * and paging run on both a_es and a_db with the same expected levels, and a write larger than the
 * split count is sliced. Other tests check that an opdate range narrows the index pattern to one
 * day, that an open range is bounded by the configured time zone, that queries before any index
 * exists come back empty, and the messages and error codes for filter, record, entity and account
 * mistakes.
 */
package kd.bos.logorm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logorm.config.LogORMConfig;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The rules, branches and error paths the jobs rest on.
 */
class RulesTest extends LogORMTestSupport {

    @ParameterizedTest
    @ValueSource(strings = {"a_es", "a_db"})
    void filterOperatorsAndGroupsSelectTheSameRecordsOnBothBackends(String accountId) {
        // Each invocation gets a new test instance and so a new entity, so both backends start
        // empty.
        account(accountId);
        List<DynamicObject> records = records(6);
        // n'5 holds a quote that must match as a literal character in both = and like; level 6
        // gets a null name for the null and empty-value cases.
        records.get(4).set("name", "n'5");
        records.get(5).set("name", null);
        LogORM.create().insert(records);
        // Keys are a single QFilter or an array of top-level filters that are ANDed together;
        // LinkedHashMap keeps the cases in the order written.
        Map<Object, List<Integer>> cases = new LinkedHashMap<>();
        cases.put(new QFilter("level", "=", 2), List.of(2));
        cases.put(new QFilter("level", "!=", 2), List.of(1, 3, 4, 5, 6));
        cases.put(new QFilter("level", "<", 2), List.of(1));
        cases.put(new QFilter("level", "<=", 2), List.of(1, 2));
        cases.put(new QFilter("level", ">", 5), List.of(6));
        cases.put(new QFilter("level", ">=", 5), List.of(5, 6));
        cases.put(new QFilter("level", "in", new int[]{1, 3}), List.of(1, 3));
        cases.put(new QFilter("level", "not in", List.of(1, 3)), List.of(2, 4, 5, 6));
        // n_ matches the two-character names n1 to n4, not n'5 and not the null name.
        cases.put(new QFilter("name", "like", "n_"), List.of(1, 2, 3, 4));
        cases.put(new QFilter("name", "=", "n'5"), List.of(5));
        cases.put(new QFilter("name", "like", "n'%"), List.of(5));
        // not like %1 excludes n1 and is not null excludes level 6, leaving levels 2 to 5.
        cases.put(new QFilter("name", "not like", "%1").and(new QFilter("name", "is not null", null)), List.of(2, 3, 4, 5));
        cases.put(new QFilter("name", "is null", null), List.of(6));
        // <= 3 and (1 or 4) gives only 1, since the or sits nested inside the and.
        cases.put(new QFilter("level", "<=", 3).and(new QFilter("level", "=", 1).or(new QFilter("level", "=", 4))), List.of(1));
        // Read left to right this is (1 or 2) and >= 2, which gives 2.
        cases.put(new QFilter("level", "=", 1).or(new QFilter("level", "=", 2)).and(new QFilter("level", ">=", 2)), List.of(2));
        cases.put(new QFilter[]{new QFilter("level", ">", 1), new QFilter("level", "<", 4)}, List.of(2, 3));
        // A single ftlike term n3 finds level 3; the &name form and the name,level list below find
        // 4 and 1, 2.
        cases.put(new QFilter("name", "ftlike", "n3"), List.of(3));
        cases.put(new QFilter("&name", "ftlike", "n 4"), List.of(4));
        cases.put(new QFilter("name,level", "ftlike", "n1 n2"), List.of(1, 2));
        // QEmptyValue with = matches only the null name at level 6, and with != it matches every
        // other record.
        cases.put(new QFilter("name", "=", new QEmptyValue()), List.of(6));
        cases.put(new QFilter("name", "!=", new QEmptyValue()), List.of(1, 2, 3, 4, 5));
        cases.forEach((filter, expected) -> {
            QFilter[] filters = filter instanceof QFilter[] ? (QFilter[]) filter : new QFilter[]{(QFilter) filter};
            List<Object> levels = new ArrayList<>();
            // Newest first puts levels in ascending order, since level i is i seconds old, and the
            // expected lists rely on that.
            LogORM.create().query(entity, "level", filters, 0, 10).forEach(record -> levels.add(record.get("level")));
            assertEquals(expected, levels, () -> accountId + ": " + filter);
        });
    }

    @ParameterizedTest
    @ValueSource(strings = {"a_es", "a_db"})
    void pagingSkipsThenReturnsAtMostTheCount(String accountId) {
        account(accountId);
        // Twelve records, n1 the newest and n12 the oldest.
        LogORM.create().insert(records(12));
        DynamicObjectCollection first = LogORM.create().query(entity, "id,name", null, 0, 10);
        // from 10, count 10 skips the first ten and returns only the last two; the 12 distinct ids
        // show the two pages do not overlap.
        DynamicObjectCollection rest = LogORM.create().query(entity, "id,name", null, 10, 10);

        assertEquals(10, first.size());
        assertEquals(List.of("n11", "n12"), names(rest));
        Set<Object> ids = new HashSet<>();
        first.forEach(record -> ids.add(record.get("id")));
        rest.forEach(record -> ids.add(record.get("id")));
        assertEquals(12, ids.size());
    }

    @Test
    void writesLargerThanTheSplitCountGoOutInSlices() {
        account("a_es");
        // A split count of 2 sends five records as bulks of 2, 2 and 1, which makes three requests
        // and five distinct ids; the update of three records is sliced the same way.
        withSetting("logorm.batch_split_count", "2", "10000", () -> {
            int from = CLUSTER.getRequests().size();
            assertEquals(5, Arrays.stream(LogORM.create().insert(records(5))).distinct().count());
            assertEquals(3, requestsSince(from).stream().filter(r -> r.startsWith("POST _bulk")).count());
            assertEquals(3, LogORM.create().update(LogORM.create().query(entity, "id,opdate", null, 0, 3)));
        });
    }

    @Test
    void aDateRangeOnTheOpDateNarrowsTheIndexPatternUnlessAnOrLeavesItOpen() {
        account("a_es");
        LogORM.create().insert(records(2));
        // Today is taken in the module's configured zone, the zone in which date filters are
        // turned into days.
        LocalDate today = LocalDate.now(LogORMConfig.getTimeZoneId());
        Date startOfToday = Date.from(today.atStartOfDay(LogORMConfig.getTimeZoneId()).toInstant());
        String index = "log-es_acct-" + type.getAlias() + "-";

        int from = CLUSTER.getRequests().size();
        // Both bounds normally fall on today, so the pattern names a single day index ending in
        // today's yyyyMMdd date.
        assertEquals(2, LogORM.create().query(entity, "id", new QFilter[]{new QFilter("opdate", ">=", startOfToday),
                new QFilter("opdate", "<", new Date(System.currentTimeMillis() + 1000))}, 0, 10).size());
        // The first filter has an OR nest, so it bounds nothing and the pattern stays at the *
        // wildcard; level = 1 leaves one row.
        assertEquals(1, LogORM.create().query(entity, "id", new QFilter[]{new QFilter("opdate", ">=", startOfToday)
                .or(new QFilter("level", "=", 1)), new QFilter("level", "=", 1)}, 0, 10).size());

        List<String> sql = requestsSince(from);
        // The recorded request carries the SQL with escaped quotes around the index name, hence
        // the backslash-quote in the expected text.
        assertTrue(sql.get(0).contains("FROM \\\"" + index + today.format(DateTimeFormatter.BASIC_ISO_DATE) + "\\\""), sql.get(0));
        assertTrue(sql.get(1).contains("FROM \\\"" + index + "*\\\""), sql.get(1));
    }

    @Test
    void anOpenEndedDateRangeEndsTodayInTheConfiguredZone() {
        account("a_es");
        // The JVM default zone is saved and restored in the finally below, so the change does not
        // outlive this test.
        TimeZone jvmZone = TimeZone.getDefault();
        // The two zones are 26 hours apart, so the JVM's date is always behind the configured one.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
        try {
            // The configured zone is Etc/GMT-14 only for this body and goes back to Asia/Shanghai
            // afterwards.
            withSetting("logorm.time_zone", "Etc/GMT-14", "Asia/Shanghai", () -> {
                LogORM.create().insert(records(2));
                LocalDate jvmToday = LocalDate.now(ZoneId.of("Etc/GMT+12"));
                // The start is the JVM's calendar day taken at midnight in the configured zone. If
                // the open end were the JVM's today, the configured zone's today, a day ahead,
                // would be left out and both records missed.
                Date start = Date.from(jvmToday.atStartOfDay(LogORMConfig.getTimeZoneId()).toInstant());
                assertEquals(2, LogORM.create().query(entity, "id", new QFilter[]{new QFilter("opdate", ">=", start)}, 0, 10).size());
            });
        } finally {
            TimeZone.setDefault(jvmZone);
        }
    }

    @Test
    void aQueryBeforeAnyIndexExistsIsEmpty() {
        // Nothing was inserted for this new entity, so it has no index; the query returns no rows
        // and the count returns zero instead of failing.
        account("a_es");
        assertEquals(0, LogORM.create().query(entity, "id,name", new QFilter[]{new QFilter("level", "=", 1)}, 0, 10).size());
        assertEquals(0, LogORM.create().count(entity, null));
    }

    @Test
    void filterMistakesAreRefused() {
        account("a_es");
        LogORM.create().insert(records(1));
        // between is refused with the operator named in the message.
        assertRefused("Unsupported qFilter cp: between", new QFilter("level", "between", 1));
        // A function expression used as a property is refused, with its text quoted in the
        // message.
        assertRefused("concat(name,level)", new QFilter("concat(name,level)", "=", "n1"));
        // With the like limit lowered to 4, the six-character value is refused with logormWarn;
        // the limit goes back to 500 afterwards.
        withSetting("logorm.max_like_value_length", "4", "500", () ->
                assertEquals(BosErrorCode.logormWarn, assertRefused("4", new QFilter("name", "like", "%n1n1%")).getErrorCode()));
        // A * inside a like value is refused with the same logormWarn code.
        assertEquals(BosErrorCode.logormWarn, assertRefused("*", new QFilter("name", "like", "%n*%")).getErrorCode());
    }

    @Test
    void recordAndNameMistakesAreRefused() {
        account("a_es");
        // update needs the primary key, so a record without an id fails with pk is null.
        DynamicObject withoutId = records(1).get(0);
        assertMessage("pk is null", assertThrows(KDException.class, () -> LogORM.create().update(List.of(withoutId))));
        DynamicObject textId = records(1).get(0);
        // A String id fails insert, which requires a long primary key.
        textId.set("id", "abc");
        assertMessage("primary type is java.lang.String, the primary type must be long",
                assertThrows(KDException.class, () -> LogORM.create().insert(List.of(textId))));
        assertMessage("PropertyNotFound:" + entity + "#nothing",
                assertThrows(KDException.class, () -> LogORM.create().query(entity, "id,nothing", null, 0, 10)));
        assertMessage("Entity name: no_such_log doesn't exist.",
                assertThrows(KDException.class, () -> LogORM.create().count("no_such_log", null)));
        // a_none is in none of t1's entries, so create itself fails and the message names the
        // tenant and the account.
        account("a_none");
        assertMessage("Unknown datasource, rc:t1#a_none.", assertThrows(KDException.class, LogORM::create));
    }

    /**
     * Runs a query with this one filter, expects a KDException whose message contains text, and
     * returns it so callers can check its error code.
     */
    private KDException assertRefused(String text, QFilter filter) {
        KDException refused = assertThrows(KDException.class,
                () -> LogORM.create().query(entity, "id", new QFilter[]{filter}, 0, 10));
        assertMessage(text, refused);
        return refused;
    }

    /**
     * Checks that the message contains text, showing the full message when it does not.
     */
    private static void assertMessage(String text, Exception refused) {
        assertTrue(refused.getMessage().contains(text), refused.getMessage());
    }
}
