/*
 * Encodes values as literal text or as a stored form, and decodes JSON nodes back, using a
 * Calendar's time zone.
 */
package kd.bos.logorm.codec;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Calendar;

public interface Codec<T> {
    String encodeAsText(Object value, Calendar calendar);

    Object encode(Object value, Calendar calendar);

    T decode(JsonNode src, Calendar calendar);
}
