/*
 * Carries one batched write against a table: column names, field SQL types, the rows to write, a
 * list of BitSets, a list of dates, the operator and a primary value index. All lists and arrays
 * are stored and returned by reference, not copied.
 */
package kd.bos.logorm.request;

import java.util.BitSet;
import java.util.Date;
import java.util.List;

public class BatchSaveRequest implements Request {

    private final String entityName;

    private final String table;

    private final String[] columns;

    private final int primaryValueIndex;

    private final Operator operator;

    private final List<Object[]> rows;

    private final List<BitSet> dirty;

    private final int[] fieldSqlTypes;

    private final List<Date> optDate;

    public BatchSaveRequest(String entityName, String table, String[] columns, int[] fieldSqlTypes, int primaryValueIndex, Operator operator, List<Object[]> rows,
                            List<BitSet> dirty, List<Date> optDate) {
        this.entityName = entityName;
        this.table = table;
        this.columns = columns;
        this.primaryValueIndex = primaryValueIndex;
        this.operator = operator;
        this.rows = rows;
        this.dirty = dirty;
        this.fieldSqlTypes = fieldSqlTypes;
        this.optDate = optDate;
    }

    /**
     * Adds to the list given to the constructor, so that list must accept additions, and anyone
     * holding it sees the new row.
     */
    public void appendRow(Object[] row) {
        rows.add(row);
    }

    public String getTable() {
        return table;
    }

    public String[] getColumns() {
        return columns;
    }

    public int getPrimaryValueIndex() {
        return primaryValueIndex;
    }

    public Operator getOperator() {
        return operator;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public List<BitSet> getDirty() {
        return dirty;
    }

    public int[] getFieldSqlTypes() {
        return fieldSqlTypes;
    }

    /**
     * Kind of write requested; this class only stores it and applies no behaviour per value.
     */
    public enum Operator {
        INSERT,
        UPDATE,
        SAVE
    }

    public String getEntityName() {
        return entityName;
    }

    public List<Date> getOptDate() {
        return optDate;
    }
}
