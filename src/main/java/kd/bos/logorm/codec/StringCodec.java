/*
 * Writes strings as single-quoted literals, stores any value as its toString, and decodes JSON
 * nodes to their text.
 */
package kd.bos.logorm.codec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.util.Calendar;

import kd.bos.logorm.exception.LogORMExceptionFactory;

public class StringCodec implements Codec<String> {

    @Override
    public String encodeAsText(Object value, Calendar cal) {
        if (value == null) {
            return "null";
        }

        // Only a String is quoted here; for example, the text it's becomes 'it''s'.
        if (value instanceof String) {
            // quotes inside the literal are doubled so they cannot end it early
            return '\'' + value.toString().replace("'", "''") + '\'';
        }
        throw LogORMExceptionFactory.create("Encode string value as text fail,unsupported value type:"
                + value.getClass().getName());
    }

    @Override
    public Object encode(Object value, Calendar cal) {
        if (value == null) {
            return null;
        }
        // Unlike encodeAsText, this accepts any object, so an Integer 5 is stored as "5".
        return value.toString();
    }

    @Override
    public String decode(JsonNode src, Calendar calendar) {
        if (src == null) {
            return null;
        }
        if (src instanceof NullNode) {
            return null;
        }
        // asText gives a number node's digits, so 42 decodes as "42".
        return src.asText();
    }
}
