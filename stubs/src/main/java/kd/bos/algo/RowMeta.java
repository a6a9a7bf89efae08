package kd.bos.algo;

/**
 * Stand-in for the host platform's row description: column names and types.
 */
public class RowMeta {
    private final String[] fieldNames;
    private final DataType[] dataTypes;

    public RowMeta(String[] fieldNames, DataType[] dataTypes) {
        this.fieldNames = fieldNames;
        this.dataTypes = dataTypes;
    }

    public DataType getFieldDataType(int index) {
        return dataTypes[index];
    }
}
