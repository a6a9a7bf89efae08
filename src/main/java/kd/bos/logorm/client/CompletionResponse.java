/*
 * Empty marker interface shared by the query, bulk and delete responses.
 */
package kd.bos.logorm.client;

public interface CompletionResponse {
}
