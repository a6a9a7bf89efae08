/*
 * Describes one read: entity and table, selected property and column pairs, filters, offset and
 * limit, ordering items and optDatePropertyName. Arrays are kept by reference, and nothing here
 * validates or defaults any argument.
 */
package kd.bos.logorm.request;

import kd.bos.orm.query.QFilter;

/**
 * 查询Request
 */
public class QueryRequest implements Request {

    private final String entityName;

    private final SelectItem[] select;

    private final String table;

    private final QFilter[] where;

    /**
     * Boxed, so null is a possible value; the class neither checks nor replaces it.
     */
    private final Integer offset;

    /**
     * Same as offset: it may be null and is passed through unchanged.
     */
    private final Integer limit;

    private final OrderByItem[] orderBy;

    private final String optDatePropertyName;

    public QueryRequest(String entityName, SelectItem[] select, String table, QFilter[] where, Integer offset, Integer limit, OrderByItem[] orderBy, String optDatePropertyName) {
        this.entityName = entityName;
        this.select = select;
        this.table = table;
        this.where = where;
        this.offset = offset;
        this.limit = limit;
        this.orderBy = orderBy;
        this.optDatePropertyName = optDatePropertyName;
    }

    public SelectItem[] getSelect() {
        return select;
    }

    public String getTable() {
        return table;
    }

    public QFilter[] getWhere() {
        return where;
    }

    public Integer getOffset() {
        return offset;
    }

    public Integer getLimit() {
        return limit;
    }

    public String getEntityName() {
        return entityName;
    }

    public OrderByItem[] getOrderBy() {
        return orderBy;
    }

    public String getOptDatePropertyName() {
        return optDatePropertyName;
    }

    /**
     * Pairs a property name with a column name; both are stored as given.
     */
    public static class SelectItem {

        private final String propertyName;

        private final String columnName;

        public SelectItem(String propertyName, String columnName) {
            this.propertyName = propertyName;
            this.columnName = columnName;
        }

        public String getPropertyName() {
            return propertyName;
        }

        public String getColumnName() {
            return columnName;
        }
    }

    /**
     * Like SelectItem, with an added ordering string.
     */
    public static class OrderByItem {

        private final String propertyName;

        private final String columnName;

        /**
         * Kept as a free-form string; nothing here limits it to particular values.
         */
        private final String ordering;

        public OrderByItem(String propertyName, String columnName, String ordering) {
            this.propertyName = propertyName;
            this.columnName = columnName;
            this.ordering = ordering;
        }

        public String getPropertyName() {
            return propertyName;
        }

        public String getColumnName() {
            return columnName;
        }

        public String getOrdering() {
            return ordering;
        }
    }
}
