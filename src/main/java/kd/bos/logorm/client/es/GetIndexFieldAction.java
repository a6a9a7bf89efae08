/*
 * Reads the field mapping of a log index from Elasticsearch and turns it into a
 * GetIndexFieldResponse of field names and their types. build picks the request path, and parse
 * walks the returned JSON. Both ask the server version through the first configured URL, and that
 * version decides whether the mapping sits under a "_doc" type level or directly under "mappings",
 * so both calls must see the same version. The full index name is resolved against the current
 * time each time it is needed.
 */
package kd.bos.logorm.client.es;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Date;
import java.util.Iterator;

import kd.bos.government.storage.impl.elasticsearch.client.ElasticsearchConfig;
import kd.bos.government.util.ElasticSearchUtil;
import kd.bos.logorm.datasource.es.ESConfig;
import kd.bos.logorm.datasource.es.ESDataSource;
import kd.bos.logorm.exception.LogORMExceptionFactory;
import kd.bos.logorm.exception.es.IndexNotFoundException;
import kd.bos.logorm.request.RequestContext;
import kd.bos.logorm.utils.HttpRequest;
import kd.bos.logorm.utils.ObjectMapperUtils;

public class GetIndexFieldAction extends ESAction<GetIndexFieldResponse> {

    /**
     * Logical index name as given by the caller; the full name sent to the server is derived from
     * it on each call.
     */
    private final String index;

    protected GetIndexFieldAction(String index, RequestContext context, ESDataSource ds, String tenantId, String accountId) {
        super(context, ds ,tenantId, accountId);
        this.index = index;
    }

    @Override
    protected HttpRequest build() {
        // Resolved with the current time, so calls made at different moments, for example around a
        // slice boundary, can produce different names.
        String idx = getIndexAllName(index, new Date());
        String uri = "/%s";
        ESConfig.ESCluster esCluster = ds.getEsCluster();
        // Only the first configured URL is used to learn the server version; any other URLs play
        // no part here.
        ESConfig.URL url = esCluster.getUrls().get(0);
        ElasticsearchConfig elasticsearchConfig = new ElasticsearchConfig(url.getHost(), url.getPort(),
                esCluster.getUsername(), esCluster.getPassword(), url.getSchema(), null,null);
        // Versions of 6 or lower keep mappings under the "_doc" type and need include_type_name;
        // later versions have no type level.
        if (ElasticSearchUtil.getVersion(elasticsearchConfig) <= 6) {
            uri += "/_doc/_mapping?include_type_name&pretty=true";
        } else {
            uri += "/_mapping?pretty=true";
        }
        return createRequest(String.format(uri, idx), null, HttpRequest.RequestType.GET);
    }

    @Override
    protected GetIndexFieldResponse parse(String result) throws JsonProcessingException {
        ObjectNode root = (ObjectNode) ObjectMapperUtils.getMapper(false).readTree(result);
        // The reply is keyed by concrete index name, so an empty object means no index matched.
        Iterator<String> indexIterator = root.fieldNames();
        // With no index in the reply, older servers raise a general error carrying the resolved
        // name and the raw body, while newer ones raise IndexNotFoundException naming the logical
        // index.
        if(!indexIterator.hasNext()) {
            ESConfig.ESCluster esCluster = ds.getEsCluster();
            ESConfig.URL url = esCluster.getUrls().get(0);
            ElasticsearchConfig elasticsearchConfig = new ElasticsearchConfig(url.getHost(), url.getPort(),
                    esCluster.getUsername(), esCluster.getPassword(), url.getSchema(), null,null);
            if (ElasticSearchUtil.getVersion(elasticsearchConfig) <= 6) {
                throw LogORMExceptionFactory.createWithContext("Get index:%s field but not return %s.", getIndexAllName(index, new Date()), result);
            } else {
                throw new IndexNotFoundException("no index[" + index + "] found");
            }
        }
        // Only the first index in the reply is read; if the name matched several indices, the
        // others are ignored.
        String indexName = indexIterator.next();
        GetIndexFieldResponse response = new GetIndexFieldResponse(indexName);
        root = (ObjectNode) root.get(indexName).get("mappings");
        ESConfig.ESCluster esCluster = ds.getEsCluster();
        ESConfig.URL url = esCluster.getUrls().get(0);
        ElasticsearchConfig elasticsearchConfig = new ElasticsearchConfig(url.getHost(), url.getPort(),
                esCluster.getUsername(), esCluster.getPassword(), url.getSchema(), null,null);
        if (ElasticSearchUtil.getVersion(elasticsearchConfig) <= 6) {
            // Same version split as in build: the field map lies under mappings._doc.properties
            // for 6 or lower and under mappings.properties otherwise.
            root = (ObjectNode) root.get("_doc").get("properties");
        } else {
            root = (ObjectNode) root.get("properties");
        }
        Iterator<String> fieldNameIterator = root.fieldNames();
        while (fieldNameIterator.hasNext()){
            String fieldName = fieldNameIterator.next();
            JsonNode type = root.get(fieldName);
            // Each top-level property contributes its "type" text and its name; for example,
            // {"msg":{"type":"text"}} adds ("text", "msg").
            response.add(type.get("type").asText(), fieldName);
        }
        return response;
    }

    public String getAllIndex() {
        // Returns the full index name resolved for the moment of the call, by the same rule build
        // uses.
        return getIndexAllName(index, new Date());
    }
}
