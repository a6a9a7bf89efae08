/*
 * Names log indices by month: each date maps to one index per schema, table and month, and reads
 * span all months through a wildcard.
 */
package kd.bos.logorm.client.es;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import kd.bos.logorm.client.es.optimization.DateInterval;
import kd.bos.logorm.config.LogORMConfig;

public class MonthIndexSliceStrategyImpl implements IndexSliceStrategy {

    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyyMM");

    static final IndexSliceStrategy INSTANCE = new MonthIndexSliceStrategyImpl();

    @Override
    public String getIndexSliceName(String schema, String table, Date date) {
        // The date is converted in the configured time zone, so a moment near a month boundary can
        // fall into a different month than in UTC. For schema "s" and table "t", the result is
        // "s-t-" followed by six digits of year and month.
        LocalDate now = date.toInstant().atZone(LogORMConfig.getTimeZoneId()).toLocalDate();
        return String.format("%s-%s-%s", schema, table, now.format(DATE_FORMATTER));
    }

    @Override
    public String getIndexAllName(String schema, String table, Date date) {
        // The date is ignored; "s-t-*" matches every monthly slice of the table.
        return String.format("%s-%s-*", schema, table);
    }

    @Override
    public String getIndexAllName(String schema, String table, Date date, DateInterval dateInterval) {
        return getIndexAllName(schema,table,date);
    }
}
