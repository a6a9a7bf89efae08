package kd.bos.logorm.client.es.optimization;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.logorm.config.LogORMConfig;
import kd.bos.orm.query.QFilter;

/**
 * Finds the date range that query filters put on the operation date column, so that the index
 * pattern can be narrowed to the slices that may hold matching rows.
 */
public class Optimization {

    private Optimization() {
    }

    /**
     * The top-level filters are ANDed, and so are the AND nests inside them; a filter with an OR
     * nest bounds nothing, since rows outside its range may still match. Of several bounds the
     * tightest start and end are kept.
     *
     * @return the range, or null when the optimization is off or nothing bounds the range
     */
    public static DateInterval analysisFilterDateInterval(QFilter[] where, String optDateColumn) {
        // A null result leaves the index pattern unnarrowed.
        if (!LogORMConfig.isEnableOptimization() || where == null) {
            return null;
        }
        List<QFilter> andFilters = new ArrayList<>();
        for (QFilter filter : where) {
            collectAndFilters(filter, andFilters);
        }
        LocalDate start = null;
        LocalDate end = null;
        for (QFilter filter : andFilters) {
            LocalDate date = toLocalDate(filter.getValue());
            // Only Date, LocalDateTime and LocalDate values bound the range; a text or number
            // value is skipped even on the date column. The column name is compared
            // case-insensitively.
            if (date == null || !filter.getProperty().equalsIgnoreCase(optDateColumn)) {
                continue;
            }
            String cp = filter.getCP();
            // "=" bounds both ends. Times are cut to the day, so > 10:00 on day 3 still gives
            // start day 3, because later times that day match.
            if (cp.equals(">") || cp.equals(">=") || cp.equals("=")) {
                // Of several starts the later one wins: >= day 3 and >= day 5 give start day 5.
                start = start == null || date.isAfter(start) ? date : start;
            }
            if (cp.equals("<") || cp.equals("<=") || cp.equals("=")) {
                // Of several ends the earlier one wins.
                end = end == null || date.isBefore(end) ? date : end;
            }
        }
        if (start == null && end == null) {
            return null;
        }
        return new DateInterval(start, end);
    }

    private static void collectAndFilters(QFilter filter, List<QFilter> andFilters) {
        List<QFilter.QFilterNest> nests = filter.getNests(false);
        for (QFilter.QFilterNest nest : nests) {
            // A single OR nest drops this filter and everything below it, since the return comes
            // before the add.
            if (!nest.isAnd()) {
                return;
            }
        }
        // The filter itself counts, then each of its AND nests, recursively.
        andFilters.add(filter);
        for (QFilter.QFilterNest nest : nests) {
            collectAndFilters(nest.getFilter(), andFilters);
        }
    }

    private static LocalDate toLocalDate(Object value) {
        if (value instanceof Date) {
            // java.sql.Date refuses toInstant, so the instant is taken from the millis.
            return Instant.ofEpochMilli(((Date) value).getTime()).atZone(LogORMConfig.getTimeZoneId()).toLocalDate();
        } else if (value instanceof LocalDateTime) {
            // A LocalDateTime has no zone and keeps its own date.
            return ((LocalDateTime) value).toLocalDate();
        } else if (value instanceof LocalDate) {
            return (LocalDate) value;
        }
        return null;
    }
}
