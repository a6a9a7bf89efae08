/*
 * Bridges Jackson to ElasticSearchObjectSerializable. One shared instance holds no state and hands
 * the writing to each object's own serialize method, so every query object controls its exact JSON
 * shape and one serializer can serve any mapper.
 */
package kd.bos.logorm.client.es;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class ElasticSearchObjectSerializer extends JsonSerializer<ElasticSearchObjectSerializable> {

    private static final ElasticSearchObjectSerializer INSTANCE = new ElasticSearchObjectSerializer();

    public static ElasticSearchObjectSerializer getINSTANCE() {
        return INSTANCE;
    }

    @Override
    public void serialize(ElasticSearchObjectSerializable elasticSearchObjectSerializable, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        elasticSearchObjectSerializable.serialize(jsonGenerator, serializerProvider);
    }
}
