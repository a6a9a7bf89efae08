/*
 * Serializes an SQL string as the body {"query": sql} sent to the Elasticsearch SQL translate
 * endpoint, with the generator escaping the string as JSON.
 */
package kd.bos.logorm.client.es;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class TranslateObject implements ElasticSearchObjectSerializable {
    private final String sql;

    public TranslateObject(String sql) {
        this.sql = sql;
    }


    @Override
    public void serialize(JsonGenerator jgen, SerializerProvider provider) throws IOException {
        jgen.writeStartObject();

        jgen.writeObjectField("query", sql);

        jgen.writeEndObject();
    }
}
