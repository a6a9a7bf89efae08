/*
 * Names Elasticsearch indices per year as schema-table-yyyy, using the time zone from
 * LogORMConfig. The pattern for all indices is schema-table-* whatever the date or interval, so
 * queries through this strategy always span every year's index.
 */
package kd.bos.logorm.client.es;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import kd.bos.logorm.client.es.optimization.DateInterval;
import kd.bos.logorm.config.LogORMConfig;

public class YearIndexSliceStrategyImpl implements IndexSliceStrategy {
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy");
    static final IndexSliceStrategy INSTANCE = new YearIndexSliceStrategyImpl();

    @Override
    public String getIndexSliceName(String schema, String table, Date date) {
        // The year is taken in the configured zone, so an instant near New Year lands in that
        // zone's local year. For example, schema "s", table "t" and a 2023 date give "s-t-2023".
        LocalDate now = date.toInstant().atZone(LogORMConfig.getTimeZoneId()).toLocalDate();
        return String.format("%s-%s-%s", schema, table, now.format(DATE_FORMATTER));
    }

    @Override
    public String getIndexAllName(String schema, String table, Date date) {
        return String.format("%s-%s-*", schema, table);
    }

    @Override
    public String getIndexAllName(String schema, String table, Date date, DateInterval interval) {
        // The interval is not used, so a date-bounded query still searches all year indices.
        return getIndexAllName(schema, table, date);
    }
}
