/*
 * Provides two shared Jackson ObjectMappers, one compact and one indented. Both register a module
 * that writes ElasticSearchObjectSerializable values with ElasticSearchObjectSerializer, and
 * getMapper returns one of them by its flag.
 */
package kd.bos.logorm.utils;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;

import kd.bos.logorm.client.es.ElasticSearchObjectSerializable;
import kd.bos.logorm.client.es.ElasticSearchObjectSerializer;

public class ObjectMapperUtils
{
  private ObjectMapperUtils()
  {
  }

  /**
   * Both mappers are built and configured once, in the static block below, before any caller can
   * reach them.
   */
  private static final ObjectMapper mapper = new ObjectMapper();
  private static final ObjectMapper mapperWithIndent = new ObjectMapper();

  static {
    SimpleModule simpleModule = new SimpleModule("LogORMModule", new Version(1, 0, 0, null));

    simpleModule.addSerializer(ElasticSearchObjectSerializable.class, ElasticSearchObjectSerializer.getINSTANCE());


    mapper.registerModule(simpleModule);
    mapperWithIndent.registerModule(simpleModule);

    // Only the indented mapper gets INDENT_OUTPUT, so the same value comes out on one line or
    // pretty-printed, depending on the mapper used.
    mapperWithIndent.configure(SerializationFeature.INDENT_OUTPUT, true);
  }

  public static ObjectMapper getMapper(boolean indent) {
    if (indent) {
      return mapperWithIndent;
    }
    return mapper;
  }
}
