/*
 * Encodes numbers and numeric strings as int and decodes JSON nodes with asInt; CodecFactory uses
 * this codec for INTEGER, SMALLINT and TINYINT columns and for Integer values.
 */
package kd.bos.logorm.codec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.util.Calendar;

import kd.bos.logorm.exception.LogORMExceptionFactory;
import kd.bos.logorm.utils.ObjectTypeUtils;

public class IntCodec implements Codec<Integer> {

    @Override
    public String encodeAsText(Object value, Calendar calendar) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Number) {
            // The text form keeps the Number's own digits: a Double 3.9 is written as "3.9", while
            // encode would give 3.
            return ((Number) value).toString();
        }
        throw LogORMExceptionFactory.create("IntCodec not supported encode value type:" + ObjectTypeUtils.getTypeName(value) + '.');
    }

    @Override
    public Object encode(Object value, Calendar calendar) {
        if (value instanceof Number) {
            // intValue truncates and wraps: 3.9 gives 3, and the Long 4294967297 gives 1.
            return ((Number) value).intValue();
        }

        if (value instanceof String) {
            try {
                // Only whole decimal strings parse; "3.5" or the out-of-range "3000000000" throws.
                return Integer.parseInt((String) value);
            } catch (Exception ex) {
                throw LogORMExceptionFactory.create("IntCodec can't encode value: " + value + '.', ex);
            }
        }

        if (value == null) {
            return null;
        }

        throw LogORMExceptionFactory.create("IntCodec not supported encode value type: " + ObjectTypeUtils.getTypeName(value) + '.');
    }

    @Override
    public Integer decode(JsonNode src, Calendar cal) {

        if (src == null) {
            return null;
        } else if (src instanceof NullNode) {
            return null;
        }

        // asInt returns 0 for text that is not a number.
        return src.asInt();
    }
}
