/*
 * Encodes numbers and numeric strings as float, and decodes JSON nodes by parsing their text;
 * CodecFactory hands Float values to DoubleCodec instead.
 */
package kd.bos.logorm.codec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.util.Calendar;

import kd.bos.logorm.exception.LogORMExceptionFactory;

public class FloatCodec implements Codec<Float> {

    @Override
    public String encodeAsText(Object value, Calendar calendar) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Number) {
            // The text form uses the Number's own toString, so a Double 0.1 is written as 0.1
            // without first being narrowed to float.
            return ((Number) value).toString();
        }
        throw LogORMExceptionFactory.create("Encode float value as text fail,unsupported value type:"
                + value.getClass().getName());
    }

    @Override
    public Object encode(Object value, Calendar calendar) {

        if (value instanceof Number) {
            // Narrowing to float keeps a 24-bit mantissa, so 16777217 becomes 16777216.0.
            return ((Number) value).floatValue();
        }

        if (value instanceof String) {
            try {
                return Float.parseFloat((String) value);
            } catch (Exception ex) {
                throw LogORMExceptionFactory.create("Unknown value for FloatCodec:" + value, ex);
            }
        }

        if (value == null) {
            return null;
        }

        throw LogORMExceptionFactory.create("Unknown value for FloatCodec:" + value);
    }

    @Override
    public Float decode(JsonNode src, Calendar cal) {

        if (src == null) {
            return null;
        } else if (src instanceof NullNode) {
            return null;
        }

        // Parses asText rather than calling a numeric getter, so a text node like "abc" or a
        // boolean node throws NumberFormatException instead of yielding a default.
        return Float.parseFloat(src.asText());
    }
}
