/*
 * Holds the outcome of a bulk save: warning texts, a per-item int result array and the saved long
 * ids, all stored and returned exactly as passed in.
 */
package kd.bos.logorm.client;

import java.util.List;

public class BulkResponse implements CompletionResponse {
	private final List<String> warnings;
	private final int[] result;
	private final long[] ids;

	public BulkResponse(List<String> warnings, int[] result, long[] ids) {
		this.warnings = warnings;
		this.result = result;
		this.ids = ids;
	}

	public List<String> getWarnings() {
		return warnings;
	}

	public int[] getResult() {
		return result;
	}

	public long[] getIds() {
		return ids;
	}
}
