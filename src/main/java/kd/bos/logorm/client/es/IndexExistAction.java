/*
 * Checks whether the mapping of one index slice exists on the Elasticsearch server. The slice name
 * is fixed when the action is built, from the table name and date, and build chooses the request
 * by server version. parse ignores the body, so the outcome is carried only by whether execute
 * completes or throws, which IndexExistManager relies on.
 */
package kd.bos.logorm.client.es;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Date;

import kd.bos.government.storage.impl.elasticsearch.client.ElasticsearchConfig;
import kd.bos.government.util.ElasticSearchUtil;
import kd.bos.logorm.client.CompletionResponse;
import kd.bos.logorm.datasource.es.ESConfig;
import kd.bos.logorm.datasource.es.ESDataSource;
import kd.bos.logorm.request.RequestContext;
import kd.bos.logorm.utils.HttpRequest;

public class IndexExistAction extends ESAction<CompletionResponse> {

    private final String sliceTableName;

    public IndexExistAction(RequestContext context, ESDataSource ds, String tenantId, String accountId, String tableName, Date date){
        super(context, ds, tenantId, accountId);
        // Computed once, so this action always addresses the slice of the date it was built with.
        this.sliceTableName = getIndexSliceName(tableName, date);
    }
    @Override
    protected HttpRequest build() {
        String uri = '/' + sliceTableName +"/_mapping";
        HttpRequest.RequestType requestType ;
        ESConfig.ESCluster esCluster = ds.getEsCluster();
        ESConfig.URL url = esCluster.getUrls().get(0);
        ElasticsearchConfig elasticsearchConfig = new ElasticsearchConfig(url.getHost(), url.getPort(), esCluster.getUsername(), esCluster.getPassword(), url.getSchema(), null,null);
        // For version 6 or lower a HEAD request is sent on the typed path /slice/_mapping/_doc;
        // newer servers get a GET on /slice/_mapping.
        if (ElasticSearchUtil.getVersion(elasticsearchConfig)<= 6) {
            uri += "/_doc";
            requestType = HttpRequest.RequestType.HEAD;
        }else {
            requestType = HttpRequest.RequestType.GET;
        }
        return createRequest(uri, null, requestType);
    }

    @Override
    protected CompletionResponse parse(String result) throws JsonProcessingException {
        // The body is not inspected; the empty response signals only that the request succeeded.
        return new CompletionResponse() {};
    }

    public String getSliceTableName(){
        return sliceTableName;
    }
}
