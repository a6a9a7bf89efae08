/*
 * Negates a query by wrapping the inner query as {"bool":{"must_not":inner}}, so it matches the
 * documents the inner query does not.
 */
package kd.bos.logorm.client.es;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

class MissingObject implements ElasticSearchObjectSerializable{

    private final ElasticSearchObjectSerializable innerObject;

    public MissingObject(ElasticSearchObjectSerializable innerObject) {
        this.innerObject = innerObject;
    }

    @Override
    public void serialize(JsonGenerator jgen, SerializerProvider provider) throws IOException {
        jgen.writeStartObject();
        jgen.writeObjectFieldStart("bool");
        // The inner object serializes itself in place as the must_not value.
        jgen.writeObjectField("must_not", innerObject);
        jgen.writeEndObject();
        jgen.writeEndObject();
    }


}
