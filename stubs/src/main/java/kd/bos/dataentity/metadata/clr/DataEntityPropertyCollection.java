package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for the host platform's property list, in ordinal order.
 */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    public DataEntityPropertyCollection() {
    }

    public DataEntityPropertyCollection(Collection<IDataEntityProperty> properties) {
        super(properties);
    }

    /**
     * @return the property of that name, or null when absent
     */
    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty property : this) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }
}
