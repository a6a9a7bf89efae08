package kd.bos.algo;

/**
 * Stand-in for the host platform's data set row.
 */
public class Row {
    private final Object[] values;

    public Row(Object[] values) {
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Integer getInteger(int index) {
        Object value = values[index];
        return value == null ? null : ((Number) value).intValue();
    }
}
