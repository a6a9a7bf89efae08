package kd.bos.dataentity.metadata.database;

/**
 * Stand-in for the host platform's table description.
 */
public class DbMetadataTable {
    private final DbMetadataColumnCollection columns = new DbMetadataColumnCollection();

    public DbMetadataColumnCollection getColumns() {
        return columns;
    }
}
