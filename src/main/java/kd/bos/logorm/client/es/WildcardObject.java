/*
 * Converts an SQL LIKE pattern into an Elasticsearch wildcard query. An unescaped % becomes * and
 * an unescaped _ becomes ?. A backslash before % or _ is dropped so the character stays literal. A
 * literal * or ? from the input gets a backslash so Elasticsearch does not treat it as a wildcard.
 * The converted pattern is stored once at construction and written as {"wildcard":{key:value}}.
 */
package kd.bos.logorm.client.es;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import kd.bos.logorm.exception.LogORMExceptionFactory;
import kd.bos.logorm.utils.ObjectTypeUtils;

class WildcardObject implements ElasticSearchObjectSerializable {
    private final String key;
    private final String value;

    public WildcardObject(String key, Object value) {
        this.key = key;
        // Null fails this check too, so a null value throws here.
        if (!(value instanceof String)) {
            throw LogORMExceptionFactory.createWithContext("Like query's value must be string, param value type: %s .", ObjectTypeUtils.getTypeName(value));
        }
        String param = (String) value;
        StringBuilder result = new StringBuilder(param);
        for (int i = 0; i < result.length(); i++) {
            char ch = result.charAt(i);
            if (ch == '%' || ch == '_') {
                // The previous character is not a backslash, so this is a bare wildcard: "a%"
                // becomes "a*" and "a_" becomes "a?".
                if (i - 1 >= 0 && result.charAt(i - 1) != '\\') {
                    result.setCharAt(i, ch == '%' ? '*' : '?');
                } else {
                    // Two backslashes before the wildcard escape each other, so the wildcard stays
                    // active and both backslashes are kept: "a\\%" becomes "a\\*".
                    if (i - 2 >= 0 && result.charAt(i - 2) == '\\' && result.charAt(i - 1) == '\\') {
                        result.setCharAt(i, ch == '%' ? '*' : '?');
                    } else {
                        // A single backslash escapes the wildcard, so the backslash is removed and
                        // the character kept literal: "a\%" becomes "a%".
                        if (i - 1 >= 0 && result.charAt(i - 1) == '\\') {
                            result.deleteCharAt(i - 1);
                            // the kept character moved to i - 1, so the next one is now at i
                            i--;
                        } else {
                            // Reached only at index 0, where there is no previous character, so a
                            // leading % or _ is converted.
                            result.setCharAt(i, ch == '%' ? '*' : '?');
                        }
                    }
                }
            } else if (ch == '*' || ch == '?') {
                // A backslash is inserted before a literal * or ?, and i skips past it so the same
                // character is not examined again: "a*b" becomes "a\*b".
                result.insert(i, '\\');
                i++;
            }
        }
        this.value = result.toString();

    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public void serialize(JsonGenerator jgen, SerializerProvider provider) throws IOException {
        jgen.writeStartObject();

        jgen.writeFieldName("wildcard");
        jgen.writeStartObject();

        jgen.writeObjectField(key, value);

        jgen.writeEndObject();

        jgen.writeEndObject();
    }
}
