/*
 * Holds the query DSL returned by SQL translate and exposes it as a serializable body of the form
 * {"query": ...}, the shape used for query-based requests such as delete-by-query.
 */
package kd.bos.logorm.client.es;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import kd.bos.logorm.client.CompletionResponse;

public class TranslateResponse implements CompletionResponse {
    private final JsonNode query;

    public TranslateResponse(JsonNode query) {
        this.query = query;
    }

    public DeleteByQueryObject getQuery() {
        // Each call returns a new wrapper around the same stored node.
        return new DeleteByQueryObject(query);
    }

    public static class DeleteByQueryObject implements ElasticSearchObjectSerializable {
        private final JsonNode query;

        public DeleteByQueryObject(JsonNode query) {
            this.query = query;
        }

        @Override
        public void serialize(JsonGenerator jgen, SerializerProvider provider) throws IOException {
            jgen.writeStartObject();
            // The node is written as-is, so the DSL from translate passes through without
            // re-encoding.
            jgen.writeObjectField("query", query);
            jgen.writeEndObject();
        }
    }
}
