package kd.bos.orm.dataentity;

import kd.bos.dataentity.IFunction;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;

/**
 * Stand-in for the host platform's column value conversion: values are taken as they are.
 */
public class CRUDHelper {
    private CRUDHelper() {
    }

    /**
     * @return null: no column needs a converter here
     */
    public static IFunction<Object, Object> getConverterByColumn(DbMetadataColumn column) {
        return null;
    }
}
