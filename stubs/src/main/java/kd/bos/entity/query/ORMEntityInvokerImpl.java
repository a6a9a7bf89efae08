package kd.bos.entity.query;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.ORMEntityInvoker;

/**
 * Stand-in for the host platform's entity registry: the types the host registered, by name.
 */
public class ORMEntityInvokerImpl implements ORMEntityInvoker {
    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    public static void register(DynamicObjectType type) {
        TYPES.put(type.getName(), type);
    }

    @Override
    public DynamicObjectType getDataEntityType(String entityName) {
        return TYPES.get(entityName);
    }
}
