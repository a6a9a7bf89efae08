/*
 * Resolves an entity's DynamicObjectType and its EntityMetadataContext by entity name; create
 * returns the default DataEntityMetaProviderImpl.
 */
package kd.bos.logorm.impl;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface DataEntityMetaProvider {
    static DataEntityMetaProvider create() {
        return new DataEntityMetaProviderImpl();
    }

    DynamicObjectType getDynamicObjectType(String entityName);

    EntityMetadataContext getEntityMetadata(String entityName);
}
