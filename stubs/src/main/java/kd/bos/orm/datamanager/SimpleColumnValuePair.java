package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.database.DbMetadataColumn;

/**
 * Stand-in for the host platform's column and value pair: the value is stored as it is.
 */
public class SimpleColumnValuePair {
    private final Object value;

    public SimpleColumnValuePair(DbMetadataColumn column, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
