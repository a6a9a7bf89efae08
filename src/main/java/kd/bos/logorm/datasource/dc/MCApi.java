/*
 * Looks up Elasticsearch settings per tenant and account; create() returns the shared MCApiZKImpl
 * singleton.
 */
package kd.bos.logorm.datasource.dc;

import kd.bos.logorm.datasource.es.ESConfig;

public interface MCApi {
	static MCApi create() {
		return MCApiZKImpl.getINSTANCE();
	}

	ESConfig get(String tenantId, String accountId);

	boolean enableElastic(String tenantId, String accountId);
}
