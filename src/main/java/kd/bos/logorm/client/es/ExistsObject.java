/*
 * Writes a field-existence query for one field, producing {"exists":{"field":key}}. The "is null"
 * operator wraps it in MissingObject.
 */
package kd.bos.logorm.client.es;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

class ExistsObject implements ElasticSearchObjectSerializable {

    private final String key;

    public ExistsObject(String key) {
        this.key = key;
    }

    @Override
    public void serialize(JsonGenerator jgen, SerializerProvider provider) throws IOException {
        jgen.writeStartObject();
        jgen.writeFieldName("exists");

        jgen.writeStartObject();
        jgen.writeObjectField("field", key);
        jgen.writeEndObject();

        jgen.writeEndObject();
    }
}
