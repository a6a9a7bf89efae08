package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the host platform's object collection: a list of objects; each
 * object carries its own type, so the collection keeps neither type nor parent.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    public DynamicObjectCollection(DynamicObjectType dynamicObjectType, Object parent) {
        super();
    }
}
