package kd.bos.dataentity.metadata;

/**
 * Stand-in for the host platform's simple (single column) property.
 */
public interface ISimpleProperty extends IDataEntityProperty {
}
