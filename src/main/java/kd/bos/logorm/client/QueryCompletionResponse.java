/*
 * Wraps the DataSet produced by a query so clients can return it as a CompletionResponse.
 */
package kd.bos.logorm.client;

import kd.bos.algo.DataSet;

public class QueryCompletionResponse implements CompletionResponse {
	private final DataSet dataSet;

	public QueryCompletionResponse(DataSet dataSet) {
		this.dataSet = dataSet;
	}

	public DataSet getDataSet() {
		return dataSet;
	}
}
