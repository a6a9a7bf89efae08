package kd.bos.orm.query;

/**
 * Stand-in for the host platform's "empty" marker: a filter value meaning null or the type's
 * blank value.
 */
public class QEmptyValue {
}
