/*
 * Names log indices without slicing: every date maps to the single index schema-table, for example
 * "s-t". The "all" names are that same index, so neither the date nor the interval ever matters.
 */
package kd.bos.logorm.client.es;

import java.util.Date;

import kd.bos.logorm.client.es.optimization.DateInterval;

public class NoneIndexSliceStrategyImpl implements IndexSliceStrategy {

    static final IndexSliceStrategy INSTANCE = new NoneIndexSliceStrategyImpl();

    @Override
    public String getIndexSliceName(String schema, String table, Date date) {
        return String.format("%s-%s", schema, table);
    }

    @Override
    public String getIndexAllName(String schema, String table, Date date) {
        return getIndexSliceName(schema, table, date);
    }

    @Override
    public String getIndexAllName(String schema, String table, Date date, DateInterval dateInterval) {
        return getIndexAllName(schema, table ,date);
    }
}
