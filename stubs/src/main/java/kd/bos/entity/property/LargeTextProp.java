package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * Stand-in for the host platform's large text property: a string property whose companion
 * "&lt;name&gt;_tag" property holds the full text.
 */
public class LargeTextProp extends DynamicSimpleProperty {
    public LargeTextProp(String name) {
        super(name, String.class, null);
    }
}
