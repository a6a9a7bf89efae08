/*
 * Represents an equality or membership filter as an Elasticsearch term or terms query. Each value
 * is encoded through a codec picked by its runtime type, with the request calendar passed along.
 */
package kd.bos.logorm.client.es;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import kd.bos.logorm.codec.CodecFactory;
import kd.bos.logorm.exception.LogORMException;
import kd.bos.logorm.exception.LogORMExceptionFactory;
import kd.bos.logorm.utils.EachUtils;
import kd.bos.logorm.utils.ObjectTypeUtils;

class TermObject implements ElasticSearchObjectSerializable {
    private String key;
    private Object value;
    private boolean isInQuery;
    private Calendar calendar;

    public TermObject(String key, String qcp, Object value, Calendar calendar) {
        this.key = key;
        this.value = value;
        // "=" yields a single-value term query and "in" a multi-value terms query; any other
        // operator throws at construction.
        switch (qcp) {
            case "=":
                isInQuery = false;
                break;
            case "in":
                isInQuery = true;
                break;
            default:
                throw LogORMExceptionFactory.createWithContext("Unsupported qcp: %s for TermObject.", qcp);
        }
        this.calendar = calendar;
    }

    @Override
    public void serialize(JsonGenerator jgen, SerializerProvider provider) throws IOException {
        jgen.writeStartObject();

        if (isInQuery) {
            jgen.writeFieldName("terms");
        } else {
            jgen.writeFieldName("term");
        }

        jgen.writeStartObject();

        // For "in", the value is walked as an array or collection and each element is encoded with
        // its own codec. For example, key "level" with values A and B writes
        // {"terms":{"level":[A,B]}}.
        if (isInQuery) {
            jgen.writeFieldName(key);
            jgen.writeStartArray();
            List<Object> array = EachUtils.eachArrayOrCollection(value, o1 -> CodecFactory.get(o1).encode(o1,calendar));
            for (Object o : array) {
                jgen.writeObject(o);
            }
            jgen.writeEndArray();
        } else {
            try {
                // Equality writes {"term":{key:encoded}}.
                jgen.writeObjectField(key, CodecFactory.get(value).encode(value, calendar));
            } catch (Exception ex) {
                // A LogORMException from the codec is rewrapped with a message naming the value's
                // type; any other exception is rethrown unchanged.
                if (ex instanceof LogORMException) {
                    throw LogORMExceptionFactory.createWithContext(ex, "QFilter not supported value type, the cp is = but value type is %s.", ObjectTypeUtils.getTypeName(value));
                }
                throw ex;
            }
        }

        jgen.writeEndObject();

        jgen.writeEndObject();
    }
}
