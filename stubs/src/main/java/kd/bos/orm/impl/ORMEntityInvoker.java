package kd.bos.orm.impl;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the host platform's entity type lookup.
 */
public interface ORMEntityInvoker {
    /**
     * @return the entity's type, or null when no entity has that name
     */
    DynamicObjectType getDataEntityType(String entityName);
}
