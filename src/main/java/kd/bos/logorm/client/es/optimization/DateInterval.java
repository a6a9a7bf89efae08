package kd.bos.logorm.client.es.optimization;

import java.time.LocalDate;

import kd.bos.util.Pair;

/**
 * Date range found in query filters; either end may be null when the filters leave it open.
 */
public class DateInterval {
    private final Pair<LocalDate, LocalDate> dateRange;

    /**
     * start and end are not checked against each other; contradictory filters such as >= day 5 and
     * < day 3 give a start after the end.
     */
    public DateInterval(LocalDate start, LocalDate end) {
        this.dateRange = new Pair<>(start, end);
    }

    public Pair<LocalDate, LocalDate> getDateRange() {
        return dateRange;
    }
}
