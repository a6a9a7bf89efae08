/*
 * Maps one entity property to a column and an SQL type, and turns incoming values into stored ones
 * through an optional converter and an optional default supplier. Either hook may be null, and
 * then values pass through unchanged.
 */
package kd.bos.logorm.impl;

import java.util.function.Supplier;

import kd.bos.dataentity.IFunction;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;

public class EntityProperty {
    private final String propertyName;
    private final String columnName;
    private final int sqlType;
    private final int ordinal;
    private final IFunction<Object, Object> converter;
    private final Supplier<Object> defaultValueGetter;

    private final DbMetadataColumn dbMetadataColumn;

    public EntityProperty(String propertyName,
                          String columnName,
                          int sqlType, int ordinal,
                          IFunction<Object, Object> converter,
                          Supplier<Object> defaultValueGetter,
                          DbMetadataColumn dbMetadataColumn) {
        this.propertyName = propertyName;
        this.columnName = columnName;
        this.sqlType = sqlType;
        this.ordinal = ordinal;
        this.converter = converter;
        this.defaultValueGetter = defaultValueGetter;
        this.dbMetadataColumn = dbMetadataColumn;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getColumnName() {
        return columnName;
    }

    public int getSqlType() {
        return sqlType;
    }

    public int getOrdinal() {
        return ordinal;
    }

    /**
     * Every value goes through the converter, null included; without a converter the input comes
     * back as it is.
     */
    public Object convertAndGetValue(Object value) {
        Object r = value;
        if (converter != null){
            r = converter.apply(value);
        }
        return r;
    }

    /**
     * A null input never reaches the converter: it becomes the supplier's value, or stays null
     * when no supplier is set. For example, with a supplier returning 0, null yields 0, while 5
     * goes through the converter if there is one.
     */
    public Object convertAndGetDefaultValueIfNull(Object value) {
        Object r = value;
        if (value == null) {
            if(defaultValueGetter != null) {
                r = defaultValueGetter.get();
            }
        }else if (converter != null){
            r = converter.apply(value);
        }
        return r;
    }

    public DbMetadataColumn getDbMetadataColumn() {
        return dbMetadataColumn;
    }
}
