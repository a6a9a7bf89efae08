/*
 * Serves SQL NULL columns and null values: whatever it is given, it yields the text "null" or Java
 * null.
 */
package kd.bos.logorm.codec;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Calendar;

public class NullCodec implements Codec<Object> {

    @Override
    public String encodeAsText(Object value, Calendar cal) {
        return "null";
    }

    @Override
    public Object encode(Object value, Calendar cal) {
        return null;
    }

    @Override
    public Object decode(JsonNode src, Calendar cal) {
        return null;
    }
}
