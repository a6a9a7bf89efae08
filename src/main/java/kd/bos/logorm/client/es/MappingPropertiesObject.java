/*
 * Writes the "properties" block of an Elasticsearch mapping from parallel arrays of column names
 * and data types, in the form {"properties":{column:{"type":...}}}. Text and keyword columns get
 * extra settings.
 */
package kd.bos.logorm.client.es;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import kd.bos.logorm.codec.DataType;

public class MappingPropertiesObject implements ElasticSearchObjectSerializable {
    private final String[] columns;
    private final DataType[] dataTypes;

    public MappingPropertiesObject(String[] columns, DataType[] dataTypes) {
        this.columns = columns;
        this.dataTypes = dataTypes;
    }

    @Override
    public void serialize(JsonGenerator jgen, SerializerProvider provider) throws IOException {
        jgen.writeStartObject();
        jgen.writeObjectFieldStart("properties");
        // dataTypes is read at each column's position, so it must have at least as many entries as
        // columns.
        for (int i = 0; i < this.columns.length; i++) {
            jgen.writeObjectFieldStart(this.columns[i]);
            jgen.writeObjectField("type", dataTypes[i].getEsType());
            // A text column also gets a "raw" keyword sub-field limited by ignore_above 2000, so
            // the same value can be matched exactly as well as searched as text.
            if(this.dataTypes[i] == DataType.TEXT){
                jgen.writeObjectFieldStart("fields");
                jgen.writeObjectFieldStart("raw");
                jgen.writeObjectField("type", "keyword");
                jgen.writeObjectField("ignore_above","2000");
                jgen.writeEndObject();
                jgen.writeEndObject();
            } else if (this.dataTypes[i] == DataType.KEYWORD){
                // Keyword columns skip values longer than 2000 characters, and explicit null
                // values are indexed as a single space.
                jgen.writeObjectField("ignore_above","2000");
                jgen.writeObjectField("null_value"," ");
            }
            jgen.writeEndObject();
        }
        jgen.writeEndObject();
        jgen.writeEndObject();
    }
}
