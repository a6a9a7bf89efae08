/*
 * Builds the body for creating an index. It has a "settings" object with shard and replica counts
 * read from LogORMConfig at construction, and a "mappings" object whose properties come from
 * PresetFieldManager. The preset check is on, so the sort column is added as a date field when the
 * given columns lack it.
 */
package kd.bos.logorm.client.es;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logorm.codec.DataType;
import kd.bos.logorm.config.LogORMConfig;

public class MappingTypesObject  implements ElasticSearchObjectSerializable {

    private final MappingPropertiesObject properties;


    /**
     * Serialized as a plain JSON object, for example
     * {"number_of_shards":n,"number_of_replicas":m}.
     */
    private final Map<String,Object> settings = new HashMap<>(8);

    public MappingTypesObject(String[] columns, DataType[] dataTypes) {
        properties = PresetFieldManager.genMappingPropertiesObject(columns,dataTypes, true);
        settings.put("number_of_shards", LogORMConfig.getShardsNumber());
        settings.put("number_of_replicas", LogORMConfig.getReplicasNumber());
    }

    @Override
    public void serialize(JsonGenerator jgen, SerializerProvider provider) throws IOException {
        jgen.writeStartObject();
        jgen.writeObjectField("settings", settings);
        jgen.writeObjectField("mappings", properties);
        jgen.writeEndObject();
    }


}
