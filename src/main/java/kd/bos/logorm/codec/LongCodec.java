/*
 * Encodes numbers and numeric strings as long and decodes JSON nodes with asLong; CodecFactory
 * uses this codec for BIGINT columns and Long values.
 */
package kd.bos.logorm.codec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.util.Calendar;

import kd.bos.logorm.exception.LogORMExceptionFactory;

public class LongCodec implements Codec<Long> {

    @Override
    public String encodeAsText(Object value, Calendar cal) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Number) {
            // The text form is the Number's own toString, so a Double 2.7 is written as "2.7", not
            // truncated.
            return ((Number) value).toString();
        }
        throw LogORMExceptionFactory.create("Encode long value as text fail,unsupported value type:"
                + value.getClass().getName());
    }

    @Override
    public Object encode(Object value, Calendar cal) {

        if (value instanceof Number) {
            // longValue truncates toward zero: 2.7 gives 2 and -2.7 gives -2.
            return ((Number) value).longValue();
        }

        if (value instanceof String) {
            try {
                // A fractional string like "2.5" fails here and is wrapped together with its
                // cause.
                return Long.parseLong((String) value);
            } catch (Exception ex) {
                throw LogORMExceptionFactory.create("Unknown value for LongCodec:" + value, ex);
            }
        }

        if (value == null) {
            return null;
        }

        throw LogORMExceptionFactory.create("Unknown value for LongCodec:" + value);
    }

    @Override
    public Long decode(JsonNode src, Calendar cal) {

        if (src == null) {
            return null;
        } else if (src instanceof NullNode) {
            return null;
        }

        // asLong returns 0 for text that is not a number.
        return src.asLong();
    }
}
