/*
 * Storage back end contract: each operation takes the request context plus a query, batch save or
 * delete request, and returns the matching response type.
 */
package kd.bos.logorm.client;

import kd.bos.logorm.request.BatchSaveRequest;
import kd.bos.logorm.request.DeleteRequest;
import kd.bos.logorm.request.QueryRequest;
import kd.bos.logorm.request.RequestContext;

public interface Client {
	QueryCompletionResponse query(RequestContext context, QueryRequest request);

	BulkResponse bulk(RequestContext context, BatchSaveRequest request);

	DeleteByQueryResponse delete(RequestContext context, DeleteRequest request);
}
