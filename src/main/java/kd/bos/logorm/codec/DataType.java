/*
 * Lists the column types, pairing each index type name with a java.sql.Types code and a
 * kd.bos.algo.DataType. getByJdbcType and parseDataType resolve a code or a name to a constant,
 * and the getters expose the three forms. Every constant's esType except NULL's is a name that
 * CodecFactory.getByDataType accepts.
 */
package kd.bos.logorm.codec;

import java.sql.Types;

import kd.bos.logorm.exception.LogORMExceptionFactory;

public enum DataType {

    TEXT("text", Types.VARCHAR, kd.bos.algo.DataType.StringType),
    KEYWORD("keyword", Types.VARCHAR, kd.bos.algo.DataType.StringType),
    LONG("long", Types.BIGINT, kd.bos.algo.DataType.LongType),
    DATE("date", Types.TIMESTAMP, kd.bos.algo.DataType.DateType),
    INTEGER("integer", Types.INTEGER, kd.bos.algo.DataType.IntegerType),
    DOUBLE("double", Types.DOUBLE, kd.bos.algo.DataType.DoubleType),
    NULL("null", Types.NULL, kd.bos.algo.DataType.NullType);

    /**
     * TEXT and KEYWORD both use VARCHAR as jdbcType, yet getByJdbcType(VARCHAR) returns KEYWORD,
     * so TEXT does not survive a round trip through its JDBC code.
     */
    private final String esType;
    private final int jdbcType;
    private final kd.bos.algo.DataType algoDataType;

    DataType(String esType, int jdbcType, kd.bos.algo.DataType algoDataType) {
        this.esType = esType;
        this.jdbcType = jdbcType;
        this.algoDataType = algoDataType;
    }

    /**
     * Unlike CodecFactory.getBySQLType, this splits the string types: CLOB and NCLOB give TEXT,
     * while VARCHAR and NVARCHAR give KEYWORD. Only DECIMAL yields DOUBLE, so Types.DOUBLE and
     * Types.FLOAT reach the default branch and throw.
     */
    public static DataType getByJdbcType(int type) {

        switch (type) {
            case Types.CLOB:
            case Types.NCLOB:
                return TEXT;
            case Types.NVARCHAR:
            case Types.VARCHAR:
                return KEYWORD;
            case Types.BIGINT:
                return LONG;
            case Types.INTEGER:
            case Types.TINYINT:
            case Types.SMALLINT:
                return INTEGER;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return DATE;
            case Types.DECIMAL:
                return DOUBLE;
            case Types.NULL:
                return NULL;
            default:
                throw LogORMExceptionFactory.create("Unsupported jdbc type: " + type + '.');
        }
    }

    /**
     * "datetime" and "float" are aliases for DATE and DOUBLE. "null" and "short" throw, so NULL
     * cannot be reached by name.
     */
    public static DataType parseDataType(String type) {

        switch (type) {
            case "text":
                return TEXT;
            case "keyword":
                return KEYWORD;
            case "long":
                return LONG;
            case "integer":
                return INTEGER;
            case "date":
            case "datetime":
                return DATE;
            case "double":
            case "float":
                return DOUBLE;
            default:
                throw LogORMExceptionFactory.create("Unsupported data type: " + type + '.');
        }
    }

    public String getEsType() {
        return this.esType;
    }

    public int getJdbcType() {
        return jdbcType;
    }

    public kd.bos.algo.DataType getAlgoDataType() {
        return algoDataType;
    }
}
