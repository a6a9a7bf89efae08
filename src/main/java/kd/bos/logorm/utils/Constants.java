/*
 * Declares the project key string as an interface constant.
 */
package kd.bos.logorm.utils;

public interface Constants
{
  String projectKey = "bos-logormengine";
}
