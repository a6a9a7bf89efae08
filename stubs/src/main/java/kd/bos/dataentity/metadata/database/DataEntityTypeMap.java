package kd.bos.dataentity.metadata.database;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * Stand-in for the host platform's entity-to-table map: one table (the type's alias) with one
 * column per property, named by the property's alias and typed from its Java type.
 */
public class DataEntityTypeMap {
    private static final Map<Class<?>, Integer> JDBC_TYPES = Map.of(
            String.class, Types.VARCHAR,
            Long.class, Types.BIGINT,
            Integer.class, Types.INTEGER,
            Date.class, Types.TIMESTAMP,
            BigDecimal.class, Types.DECIMAL);

    private final DbMetadataTable dbTable;

    private DataEntityTypeMap(DbMetadataTable dbTable) {
        this.dbTable = dbTable;
    }

    public static DataEntityTypeMap Build(DynamicObjectType type, RefObject<DbMetadataDatabase> database) {
        DbMetadataTable table = new DbMetadataTable();
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicSimpleProperty simple = (DynamicSimpleProperty) property;
            Integer jdbcType = JDBC_TYPES.get(simple.getPropertyType());
            if (jdbcType == null) {
                throw new IllegalArgumentException("Unsupported property type " + simple.getPropertyType()
                        + " of " + type.getName() + '.' + simple.getName());
            }
            table.getColumns().add(new DbMetadataColumn(simple.getAlias(), jdbcType, simple.getPropertyType(),
                    simple.getDefaultValue()));
        }
        if (database.getValue() == null) {
            database.setValue(new DbMetadataDatabase());
        }
        return new DataEntityTypeMap(table);
    }

    public DbMetadataTable getDbTable() {
        return dbTable;
    }
}
