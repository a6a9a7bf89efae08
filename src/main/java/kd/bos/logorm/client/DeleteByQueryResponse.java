/*
 * Carries the number of records a delete-by-query removed, set once through the constructor.
 */
package kd.bos.logorm.client;

public class DeleteByQueryResponse implements CompletionResponse {
	private int deleted;

	public DeleteByQueryResponse(int deleted) {
		this.deleted = deleted;
	}

	public int getDeleted() {
		return deleted;
	}
}
