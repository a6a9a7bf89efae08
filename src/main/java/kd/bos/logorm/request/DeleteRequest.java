/*
 * Holds what a delete needs: the entity name, the target table and the filter array selecting
 * rows, all stored as given without copying or checks.
 */
package kd.bos.logorm.request;

import kd.bos.orm.query.QFilter;

/**
 * 删除Request
 */
public class DeleteRequest implements Request {

    private final String entityName;

    private final String table;

    private final QFilter[] where;

    public DeleteRequest(String entityName, String table, QFilter[] where) {
        this.entityName = entityName;
        this.table = table;
        this.where = where;
    }

    public String getTable() {
        return table;
    }

    public QFilter[] getWhere() {
        return where;
    }

    public String getEntityName() {
        return entityName;
    }
}
