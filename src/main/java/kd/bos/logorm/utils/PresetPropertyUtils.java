/*
 * Validates or fills in preset properties (the primary key and the opdate timestamp) on lists of
 * DynamicObject. It also names the opdate property and fopdate column used for sorting. Each list
 * method reads the property from the first element's type and applies it to every element, so all
 * objects in a list must share that type.
 */
package kd.bos.logorm.utils;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.id.ID;
import kd.bos.logorm.exception.LogORMExceptionFactory;

public class PresetPropertyUtils
{
  private PresetPropertyUtils()
  {
  }

  /**
   * Throws when any row's key is null or Long 0 and reports the zero-based index, so a missing key
   * in the third object reports row:2. An empty list passes.
   */
  public static void checkPK(List<DynamicObject> objects) {
    if (objects.isEmpty()) {
      return;
    }
    DynamicObjectType dt = objects.get(0).getDynamicObjectType();
    ISimpleProperty primaryKeyProperty = dt.getPrimaryKey();

    for (int i = 0; i < objects.size(); i++) {
      DynamicObject object = objects.get(i);
      Object primary = primaryKeyProperty.getValueFast(object);
      // Long.valueOf(0L).equals matches only a Long, so an Integer 0 key is not treated as
      // missing.
      if ((primary == null) || (Long.valueOf(0L).equals(primary))) {
        throw LogORMExceptionFactory.createWithContext("Batch update fail, row:%d pk is null.", i);
      }
    }
  }

  /**
   * Assigns ID.genLongId() to each object whose key is null or Long 0 and leaves keys that are
   * already set unchanged.
   */
  public static void setPKIfNoExist(List<DynamicObject> objects) {
    if (objects.isEmpty()) {
      return;
    }
    DynamicObjectType dt = objects.get(0).getDynamicObjectType();
    ISimpleProperty primaryKeyProperty = dt.getPrimaryKey();
    for (DynamicObject object : objects) {
      Object primary = primaryKeyProperty.getValueFast(object);
      if ((primary == null) || (Long.valueOf(0L).equals(primary)))
        primaryKeyProperty.setValueFast(object, ID.genLongId());
    }
  }

  /**
   * Stamps the current time on each object whose opdate is null. The type is expected to declare
   * an opdate property.
   */
  public static void setOpDateIfNotExist(List<DynamicObject> objects)
  {
    if (objects.isEmpty()) {
      return;
    }
    DynamicObjectType dt = objects.get(0).getDynamicObjectType();
    ISimpleProperty opDateProperty = (ISimpleProperty)dt.getProperty("opdate");
    for (DynamicObject object : objects) {
      Object opDate = opDateProperty.getValueFast(object);
      if (opDate == null)
        opDateProperty.setValueFast(object, new Date());
    }
  }

  public static Date getOpDate(DynamicObject dynamicObject)
  {
    return dynamicObject.getDate("opdate");
  }

  /**
   * Column name paired with the property name returned by getSortPropertyName.
   */
  public static String getSortColumnName() {
    return "fopdate";
  }

  public static String getSortPropertyName()
  {
    return "opdate";
  }
}
