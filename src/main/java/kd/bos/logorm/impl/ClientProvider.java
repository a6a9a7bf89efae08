/*
 * Supplies a new ElasticSearchClient on each call to get, with no caching.
 */
package kd.bos.logorm.impl;

import kd.bos.logorm.client.Client;
import kd.bos.logorm.client.ElasticSearchClient;

public class ClientProvider {
    public Client get() {
        return new ElasticSearchClient();
    }
}
