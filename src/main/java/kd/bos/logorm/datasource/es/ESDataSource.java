/*
 * Wraps one built RestClient together with the index schema name it serves, whether it targets an
 * archive cluster, and the cluster settings it was built from.
 */
package kd.bos.logorm.datasource.es;

import org.elasticsearch.client.RestClient;

public class ESDataSource {

    private final RestClient client;
    private final String schema;
    private final boolean archive;
    private final ESConfig.ESCluster esCluster;

    public ESDataSource(RestClient client, String schema, boolean archive, ESConfig.ESCluster esCluster) {
        this.client = client;
        this.schema = schema;
        this.archive = archive;
        this.esCluster = esCluster;
    }

    public RestClient getClient() {
        return client;
    }

    public String getSchema() {
        return schema;
    }

    public boolean isArchive() {
        return archive;
    }

    public ESConfig.ESCluster getEsCluster() {
        return esCluster;
    }

    /**
     * Swallows any exception from closing, so pooled entries can be closed in bulk without one
     * failure stopping the rest.
     */
    public void close(){
        try {
            client.close();
        } catch (Exception e) {
            // ignore
        }
    }
}
