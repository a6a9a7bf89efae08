package kd.bos.logorm.utils;

public class ObjectTypeUtils
{
  private ObjectTypeUtils()
  {
  }

  /**
   * Class name of the value for messages; null for null.
   */
  public static String getTypeName(Object value) {
    return value == null ? null : value.getClass().getName();
  }
}
