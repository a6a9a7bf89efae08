/*
 * Names Elasticsearch index slices by day, as schema-table-yyyyMMdd in the configured LogORM time
 * zone, and builds patterns for searching them. Without a usable date range the pattern covers
 * every slice of the table. With one, IndexNameGenerator narrows it to the common digit prefix of
 * the start and end days.
 */
package kd.bos.logorm.client.es;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import kd.bos.logorm.client.es.optimization.DateInterval;
import kd.bos.logorm.config.LogORMConfig;
import kd.bos.util.Pair;

public class DayIndexSliceStrategyImpl implements IndexSliceStrategy {
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");

    static final IndexSliceStrategy INSTANCE = new DayIndexSliceStrategyImpl();

    @Override
    public String getIndexSliceName(String schema, String table, Date date)
    {
        // The date is converted in the configured zone, so a moment near midnight lands on that
        // zone's calendar day, not the JVM default's.
        LocalDate now =  date.toInstant().atZone(LogORMConfig.getTimeZoneId()).toLocalDate();
        return String.format("%s-%s-%s", schema, table, now.format(DATE_FORMATTER));
    }

    @Override
    public String getIndexAllName(String schema, String table, Date date)
    {
        // The date is ignored; the trailing * matches every day slice of the table.
        return String.format("%s-%s-*", schema, table);
    }

    @Override
    public String getIndexAllName(String schema, String table, Date date, DateInterval interval)
    {
        if (interval == null) {
            return getIndexAllName(schema, table, date);
        }

        Pair<LocalDate, LocalDate> range = interval.getDateRange();
        if (range == null) {
            return getIndexAllName(schema, table, date);
        }

        LocalDate start = range.getKey();
        LocalDate end = range.getValue();

        // An open-ended range can be treated as ending today, in the configured zone that names the
        // slices, when the optimization setting allows it.
        if (end == null && LogORMConfig.isOptimizationSetNowAsEnd()) {
            end = LocalDate.now(LogORMConfig.getTimeZoneId());
        }

        // A missing bound falls back to the full pattern, since a one-sided range has no shared
        // prefix to build on.
        if (start == null || end == null) {
            return getIndexAllName(schema, table, date);
        }

        // 生成索引名称
        IndexNameGenerator indexNameGenerator = new IndexNameGenerator(start, end);
        return indexNameGenerator.generate(schema, table);
    }

    public static class IndexNameGenerator
    {
        private final LocalDate start;
        private final LocalDate end;

        public IndexNameGenerator(LocalDate start, LocalDate end)
        {
            this.start = start;
            this.end = end;
        }

        /**
         * yyyyMMdd strings sort in date order, so every day from start to end shares their common
         * prefix. The pattern never misses a slice in the range but may also match days outside
         * it. Days in the same month keep all of yyyyMM and add *, equal days keep all eight
         * digits with no * and name one slice, and a difference in the first digit gives the full
         * pattern.
         */
        public String generate(String schema, String table)
        {
            String startDateString = DATE_FORMATTER.format(start);
            String endDateString = DATE_FORMATTER.format(end);

            // 找到公共前缀长度
            int length = startDateString.length();
            int endIndex = -1;
            for (int i = 0; i < length; i++) {
                if (startDateString.charAt(i) == endDateString.charAt(i)) {
                    endIndex = i;
                } else {
                    break;
                }
            }

            if (endIndex < 0) {
                return String.format("%s-%s-*", schema, table);
            }

            String common = startDateString.substring(0, endIndex + 1);
            if (common.length() < startDateString.length()) {
                common += '*';
            }
            return String.format("%s-%s-%s", schema, table, common);
        }
    }

}
