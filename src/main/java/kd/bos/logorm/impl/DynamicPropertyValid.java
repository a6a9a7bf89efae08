/*
 * Stateless singleton that rejects a DynamicObject whose type has any property that is not an
 * ISimpleProperty, naming the entity and the property in the message.
 */
package kd.bos.logorm.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.logorm.exception.LogORMExceptionFactory;

class DynamicPropertyValid implements ParameterValid<DynamicObject> {

    private static final DynamicPropertyValid instance = new DynamicPropertyValid();

    private DynamicPropertyValid() {
    }

    public static DynamicPropertyValid getInstance() {
        return instance;
    }

    @Override
    public void check(DynamicObject object) {
        IDataEntityType dt = object.getDataEntityType();
        // Only the type's properties are checked, not the values; the first complex property found
        // throws a LogORMException without request context.
        for (IDataEntityProperty property : dt.getProperties()) {
            if (!(property instanceof ISimpleProperty)) {
                throw LogORMExceptionFactory.create("DynamicObject property valid fail,unsupported complex property: %s.%s .", dt.getName(), property.getName());
            }
        }
    }
}
