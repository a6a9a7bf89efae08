/*
 * Applies a function to each element of a collection, iterable or array, or to a single value, and
 * gathers the results in a new list. eachArrayOrCollection picks the branch by runtime type and
 * hands arrays to eachArray. eachArray unboxes int, long, float, double and object arrays one
 * element at a time, and rejects other array types with an exception.
 */
package kd.bos.logorm.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.logorm.exception.LogORMExceptionFactory;

public class EachUtils
{
  private EachUtils()
  {
  }

  /**
   * Collection is tested before Iterable so its known size can presize the list. A value that is
   * not an array becomes a one-element list. A null argument fails at the getClass call.
   */
  public static List<Object> eachArrayOrCollection(Object object, Function<Object, Object> handleItem)
  {
    if (object instanceof Collection)
    {
      Collection<?> collection = (Collection<?>)object;
      List<Object> result = new ArrayList<>(collection.size());
      for (Object value : collection) {
        result.add(handleItem.apply(value));
      }
      return result;
    }
    if (object instanceof Iterable)
    {
      Iterable<?> iterable = (Iterable<?>)object;
      // A plain Iterable has no known size, so 128 is only the initial capacity and the list grows
      // as needed.
      List<Object> result = new ArrayList<>(128);
      for (Object value : iterable) {
        result.add(handleItem.apply(value));
      }
      return result;
    }
    if (object.getClass().isArray()) {
      return eachArray(object, handleItem);
    }
    // For example, passing the string "a" returns a list holding only handleItem("a").
    return Lists.newArrayList(handleItem.apply(object));
  }

  private static List<Object> eachArray(Object object, Function<Object, Object> handleItem)
  {
    List<Object> result;

    if (object instanceof int[])
    {
      int[] array = (int[])object;
      result = new ArrayList<>(array.length);
      // Each primitive is autoboxed before handleItem receives it, so int 5 arrives as Integer 5.
      for (int i : array) {
        result.add(handleItem.apply(i));
      }
    }
    else if (object instanceof long[])
    {
      long[] array = (long[])object;
      result = new ArrayList<>(array.length);
      for (long i : array) {
        result.add(handleItem.apply(i));
      }
    }
    else if (object instanceof float[])
    {
      float[] array = (float[])object;
      result = new ArrayList<>(array.length);
      for (float i : array) {
        result.add(handleItem.apply(i));
      }
    }
    else if (object instanceof double[])
    {
      double[] array = (double[])object;
      result = new ArrayList<>(array.length);
      for (double i : array) {
        result.add(handleItem.apply(i));
      }
    }
    else
    {
      // Boolean, byte, short and char arrays reach this point: they are arrays, but they are not
      // Object[] and match none of the branches above.
      if (!(object instanceof Object[])) {
        throw LogORMExceptionFactory.create("Unsupported array param type: %s", ObjectTypeUtils.getTypeName(object));
      }
      Object[] array = (Object[])object;
      result = new ArrayList<>(array.length);
      for (Object i : array) {
        result.add(handleItem.apply(i));
      }
    }

    return result;
  }
}
