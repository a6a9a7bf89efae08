package kd.bos.dataentity.metadata.database;

/**
 * Stand-in for the host platform's column description.
 */
public class DbMetadataColumn {
    private final String name;
    private final int dbType;
    private final Class<?> clrType;
    private final Object defaultValue;

    public DbMetadataColumn(String name, int dbType, Class<?> clrType, Object defaultValue) {
        this.name = name;
        this.dbType = dbType;
        this.clrType = clrType;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public int getDbType() {
        return dbType;
    }

    public Class<?> getClrType() {
        return clrType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
