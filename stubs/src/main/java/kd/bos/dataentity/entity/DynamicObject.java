package kd.bos.dataentity.entity;

import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * Stand-in for the host platform's dynamic object: values by property, starting at the
 * properties' defaults. A value set outside beginInit/endInit marks its property dirty.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final DataEntityState state = new DataEntityState();
    private Object[] values;
    private boolean initializing;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        this.values = new Object[type.getProperties().size()];
        for (IDataEntityProperty property : type.getProperties()) {
            values[property.getOrdinal()] = ((DynamicSimpleProperty) property).getDefaultValue();
        }
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object get(String propertyName) {
        return property(propertyName).getValueFast(this);
    }

    public void set(String propertyName, Object value) {
        property(propertyName).setValueFast(this, value);
    }

    public Date getDate(String propertyName) {
        return (Date) get(propertyName);
    }

    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    public Object getValue(int ordinal) {
        return ordinal < values.length ? values[ordinal] : null;
    }

    public void setValue(int ordinal, Object value) {
        if (ordinal >= values.length) {
            values = Arrays.copyOf(values, ordinal + 1);
        }
        values[ordinal] = value;
        if (!initializing) {
            state.setDirty(ordinal);
        }
    }

    private IDataEntityProperty property(String propertyName) {
        IDataEntityProperty property = type.getProperty(propertyName);
        if (property == null) {
            throw new IllegalArgumentException("No property " + propertyName + " in " + type.getName());
        }
        return property;
    }
}
