package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Stand-in for the host platform's dynamic entity type: name, alias (the table name), properties
 * in ordinal order and a primary key.
 */
public class DynamicObjectType implements IDataEntityType, Cloneable {
    private final String name;
    private String alias;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private ISimpleProperty primaryKey;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(ISimpleProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void registerSimpleProperty(DynamicSimpleProperty property) {
        property.setOrdinal(properties.size());
        properties.add(property);
    }

    @Override
    public List<IDataEntityProperty> getDirtyProperties(Object dataEntity) {
        DynamicObject object = (DynamicObject) dataEntity;
        List<IDataEntityProperty> dirty = new ArrayList<>();
        for (IDataEntityProperty property : properties) {
            if (object.getDataEntityState().isDirty(property.getOrdinal())) {
                dirty.add(property);
            }
        }
        return dirty;
    }

    /**
     * The clone has its own property list, so registering on it leaves this type alone.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection(properties);
        return copy;
    }
}
