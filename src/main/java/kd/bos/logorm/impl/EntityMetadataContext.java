/*
 * Keeps the lookup tables for one entity stored in one table. The constructor walks the property
 * array once: it indexes each property by property name and by column name, and fills the
 * column-name and SQL-type arrays in property order. Callers then look up properties by name, by
 * column or by array position. getPropertyField builds query fields that point at a property's
 * column and caches them on first use.
 */
package kd.bos.logorm.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logorm.exception.LogORMExceptionFactory;
import kd.bos.orm.query.multi.PropertyField;

public class EntityMetadataContext {
    private final String entityName;
    private final String tableName;

    private final EntityProperty[] properties;
    private final Map<String, EntityProperty> propertyNameMap = new HashMap<>(32);
    private final Map<String, EntityProperty> columnNameMap = new HashMap<>(32);
    /**
     * Filled only by getPropertyField, so a property's field is built on its first request and
     * reused after that.
     */
    private final Map<String, PropertyField> propertyFieldMapCache = new HashMap<>(32);
    private final String[] columnNames;
    private final int[] sqlTypes;


    public EntityMetadataContext(String entityName, String tableName, EntityProperty[] properties) {
        this.entityName = entityName;
        this.tableName = tableName;
        this.properties = properties;
        columnNames = new String[this.properties.length];
        sqlTypes = new int[this.properties.length];

        // When property or column names repeat, the maps keep the last property for each name. The
        // arrays still hold one slot per property, so index i of columnNames and sqlTypes always
        // matches properties[i].
        for (int i = 0; i < properties.length; i++) {
            EntityProperty property = properties[i];
            propertyNameMap.put(property.getPropertyName(), property);
            columnNameMap.put(property.getColumnName(), property);
            columnNames[i] = property.getColumnName();
            sqlTypes[i] = property.getSqlType();
        }
    }

    public EntityProperty getEntityProperty(String propertyName) {
        return propertyNameMap.get(propertyName);
    }

    public PropertyField getPropertyField(String propertyName) {
        PropertyField pf = propertyFieldMapCache.get(propertyName);
        if (pf != null) {
            return pf;
        }

        EntityProperty entityProperty = getEntityProperty(propertyName);
        if (entityProperty == null) {
            // Unknown names are not cached, so every later call with the same name throws again.
            throw LogORMExceptionFactory.createWithContext("PropertyNotFound:%s#%s.", entityName, propertyName);
        }

        // The field carries the entity and property names and is bound to the property's column,
        // so a filter on a property resolves to that column.
        pf = new PropertyField(entityName, propertyName, null);
        pf.setField(entityProperty.getColumnName());
        propertyFieldMapCache.put(propertyName, pf);
        return pf;
    }

    public EntityProperty getColumnProperty(String columnName) {
        return columnNameMap.get(columnName);
    }

    /**
     * Indexes the array given to the constructor, which need not agree with each property's own
     * ordinal; an out-of-range value throws ArrayIndexOutOfBoundsException.
     */
    public EntityProperty getEntityProperty(int ordinal) {
        return this.properties[ordinal];
    }

    public String[] getColumnNames() {
        return this.columnNames;
    }

    public int[] getSqlTypes() {
        return this.sqlTypes;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getTableName() {
        return tableName;
    }

    public EntityProperty[] getProperties() {
        return properties;
    }

    public Map<String, EntityProperty> getPropertyNameMap() {
        return propertyNameMap;
    }
}
