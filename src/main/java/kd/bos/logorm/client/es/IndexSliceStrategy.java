/*
 * Declares how log index names are built from a schema, a table and a date, with one
 * implementation per slicing granularity. Slice names address the index for one date, while "all"
 * names cover every slice of a table for reading. of maps a Strategy value to its shared instance.
 */
package kd.bos.logorm.client.es;

import java.util.Date;

import kd.bos.logorm.client.es.optimization.DateInterval;
import kd.bos.logorm.exception.LogORMExceptionFactory;

/**
 * index策略接口
 */
public interface IndexSliceStrategy {

    String getIndexSliceName(String schema, String table, Date date);

    String getIndexAllName(String schema, String table, Date date);

    /**
     * The DateInterval variant gives an implementation room to narrow the name to a range; the
     * month and none implementations ignore it.
     */
    String getIndexAllName(String schema, String table, Date date,DateInterval dateInterval);

    default String getIndexSchemaName(String schema) {
        // For schema "s" this gives "s-*", which matches every index of every table in that
        // schema.
        return schema + "-*";
    }
    enum Strategy {
        /**
         * 不使用分片
         */
        NONE,
        /**
         * 天为粒度的分片
         */
        DAY,
        /**
         * 月为粒度的分片
         */
        MONTH,
        /**
         * 年为粒度的分片
         */
        YEAR
    }

    static IndexSliceStrategy of(Strategy strategy) {
        switch (strategy) {
            case DAY:
                return DayIndexSliceStrategyImpl.INSTANCE;
            case NONE:
                return NoneIndexSliceStrategyImpl.INSTANCE;
            case YEAR:
                return YearIndexSliceStrategyImpl.INSTANCE;
            case MONTH:
                return MonthIndexSliceStrategyImpl.INSTANCE;
            default:
                // Reached only for a constant with no case above; every current Strategy value has
                // one.
                throw LogORMExceptionFactory.createWithContext("Unknown index slice strategy: %s.", strategy);
        }
    }
}
