/*
 * Picks one of six shared codec instances by JDBC type code, by a value's runtime class, or by a
 * type name such as "keyword". None of the codecs holds instance fields, so one instance per type
 * serves every caller, and the Calendar passed into each call carries any per-call state.
 * Unsupported inputs throw an exception from LogORMExceptionFactory instead of returning null.
 */
package kd.bos.logorm.codec;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;

import kd.bos.logorm.exception.LogORMExceptionFactory;

public class CodecFactory {

    private static final LongCodec LONG_CODEC = new LongCodec();
    private static final StringCodec STRING_CODEC = new StringCodec();
    private static final IntCodec INT_CODEC = new IntCodec();
    private static final NullCodec NULL_CODEC = new NullCodec();
    private static final DoubleCodec DOUBLE_CODEC = new DoubleCodec();
    private static final DateCodec DATE_CODEC = new DateCodec();

    private CodecFactory() {

    }

    /**
     * VARCHAR and CLOB alike get the string codec. DECIMAL shares the double codec with FLOAT and
     * DOUBLE, so a decimal column is encoded as a double.
     */
    public static Codec<?> getBySQLType(int sqlType) {

        switch (sqlType) {
            case Types.NVARCHAR:
            case Types.VARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return STRING_CODEC;
            case Types.BIGINT:
                return LONG_CODEC;
            case Types.INTEGER:
            case Types.TINYINT:
            case Types.SMALLINT:
                return INT_CODEC;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return DATE_CODEC;
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.DECIMAL:
                return DOUBLE_CODEC;
            case Types.NULL:
                return NULL_CODEC;
            default:
                throw LogORMExceptionFactory.create("Unsupported sql type : " + sqlType);
        }
    }

    /**
     * The position of the null test does not matter, because instanceof is false for null.
     * java.sql.Timestamp, Date and Time extend java.util.Date, so they all get the date codec.
     * Float and BigDecimal go to the double codec, while a Short or a Boolean throws.
     */
    public static Codec<?> get(Object value) {

        if (value instanceof String) {
            return STRING_CODEC;
        } else if (value instanceof Long) {
            return LONG_CODEC;
        } else if (value instanceof Integer) {
            return INT_CODEC;
        } else if (value == null) {
            return NULL_CODEC;
        } else if (value instanceof Date) {
            return DATE_CODEC;
        } else if (value instanceof Float) {
            return DOUBLE_CODEC;
        } else if (value instanceof Double) {
            return DOUBLE_CODEC;
        } else if (value instanceof BigDecimal) {
            return DOUBLE_CODEC;
        } else {
            throw LogORMExceptionFactory.create("Not supported value type : " + value.getClass().getName());
        }
    }

    /**
     * Accepts lower-case type names: "short" gives the int codec and "float" the double codec. A
     * null name makes the string switch throw NullPointerException.
     */
    public static Codec<?> getByDataType(String dataType) {

        switch (dataType) {
            case "text":
            case "keyword":
                return STRING_CODEC;
            case "long":
                return LONG_CODEC;
            case "integer":
            case "short":
                return INT_CODEC;
            case "date":
            case "datetime":
                return DATE_CODEC;
            case "double":
            case "float":
                return DOUBLE_CODEC;
            default:
                throw LogORMExceptionFactory.create("Unsupported data type: " + dataType + '.');
        }
    }
}
