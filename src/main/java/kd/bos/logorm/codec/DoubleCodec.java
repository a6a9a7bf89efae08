/*
 * Encodes numbers and numeric strings as double, and decodes JSON nodes to BigDecimal;
 * CodecFactory returns this codec for float, double and decimal types.
 */
package kd.bos.logorm.codec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.math.BigDecimal;
import java.util.Calendar;

import kd.bos.logorm.exception.LogORMExceptionFactory;

public class DoubleCodec implements Codec<BigDecimal> {

    @Override
    public String encodeAsText(Object value, Calendar calendar) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Number) {
            return ((Number) value).toString();
        }
        throw LogORMExceptionFactory.create("Encode double value as text fail,unsupported value type:"
                + value.getClass().getName());
    }

    @Override
    public Object encode(Object value, Calendar calendar) {

        if (value instanceof Number) {
            // Any Number, including BigDecimal and Long, is narrowed to double, so a long above
            // 2^53 such as 9007199254740993 becomes 9007199254740992.
            return ((Number) value).doubleValue();
        }

        if (value instanceof String) {
            try {
                // A bad string such as "abc" comes out as a wrapped NumberFormatException.
                return Double.parseDouble((String) value);
            } catch (Exception ex) {
                throw LogORMExceptionFactory.create("Unknown value for DoubleCodec:" + value, ex);
            }
        }

        if (value == null) {
            return null;
        }

        throw LogORMExceptionFactory.create("Unknown value for DoubleCodec:" + value);
    }

    @Override
    public BigDecimal decode(JsonNode src, Calendar cal) {

        if (src == null) {
            return null;
        } else if (src instanceof NullNode) {
            return null;
        }

        // asDouble yields 0.0 for text that is not a number. BigDecimal.valueOf goes through
        // Double.toString, so 0.1 decodes as 0.1 rather than its long binary expansion.
        return BigDecimal.valueOf(src.asDouble());
    }
}
