package kd.bos.dataentity.metadata;

import java.util.List;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Stand-in for the host platform's entity type.
 */
public interface IDataEntityType {
    String getName();

    String getAlias();

    DataEntityPropertyCollection getProperties();

    ISimpleProperty getPrimaryKey();

    /**
     * @return a new mutable list of the properties changed on the object since it was loaded
     */
    List<IDataEntityProperty> getDirtyProperties(Object dataEntity);

    Object clone() throws CloneNotSupportedException;
}
