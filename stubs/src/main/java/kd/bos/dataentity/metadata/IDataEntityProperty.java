package kd.bos.dataentity.metadata;

/**
 * Stand-in for the host platform's entity property: name, column alias, position, value access.
 */
public interface IDataEntityProperty {
    String getName();

    String getAlias();

    int getOrdinal();

    Object getValueFast(Object dataEntity);

    void setValueFast(Object dataEntity, Object value);
}
