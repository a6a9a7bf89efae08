/*
 * Represents one comparison filter as an Elasticsearch range query. It maps the operators >, <, >=
 * and <= to gt, lt, gte and lte, and encodes the value through a codec chosen for its runtime
 * type.
 */
package kd.bos.logorm.client.es;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Calendar;

import kd.bos.logorm.codec.CodecFactory;
import kd.bos.logorm.exception.LogORMExceptionFactory;

class RangeObject implements ElasticSearchObjectSerializable {
    private String key;
    private Object value;
    private String cp;
    private Calendar calendar;

    public RangeObject(String key, String qcp, Object value, Calendar calendar) {
        this.key = key;
        this.value = value;
        // Only these four operators are accepted; anything else, including "=", throws at
        // construction.
        switch (qcp) {
            case ">":
                cp = "gt";
                break;
            case "<":
                cp = "lt";
                break;
            case ">=":
                cp = "gte";
                break;
            case "<=":
                cp = "lte";
                break;
            default:
                throw LogORMExceptionFactory.createWithContext("Unsupported qcp: %s for RangeObject.",qcp);
        }
        this.calendar = calendar;
    }

    @Override
    public void serialize(JsonGenerator jgen, SerializerProvider provider) throws IOException {
        jgen.writeStartObject();

        jgen.writeFieldName("range");

        jgen.writeStartObject();

        jgen.writeFieldName(key);

        jgen.writeStartObject();

        // The output shape is {"range":{key:{cp:encoded}}}. For example, key "time" with ">="
        // writes {"range":{"time":{"gte":...}}}. The calendar is handed to the codec along with
        // the value.
        jgen.writeObjectField(cp, CodecFactory.get(value).encode(value,calendar));

        jgen.writeEndObject();

        jgen.writeEndObject();

        jgen.writeEndObject();
    }
}
