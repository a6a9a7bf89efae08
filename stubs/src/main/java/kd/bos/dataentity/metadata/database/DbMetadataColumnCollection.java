package kd.bos.dataentity.metadata.database;

import java.util.ArrayList;

/**
 * Stand-in for the host platform's column list.
 */
public class DbMetadataColumnCollection extends ArrayList<DbMetadataColumn> {

    /**
     * @return the column of that name, or null when absent
     */
    public DbMetadataColumn getItem(String name) {
        for (DbMetadataColumn column : this) {
            if (column.getName().equalsIgnoreCase(name)) {
                return column;
            }
        }
        return null;
    }
}
