/*
 * Sends a PUT to the _mapping endpoint of the index name that getIndexAllName gives for indexName,
 * adding the field definitions in propertiesObject to the existing mapping. build() picks the
 * endpoint form by the version of the cluster at the first configured URL and attaches the
 * properties as JSON. parse() does not read the reply body.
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

public class AddNotExistFieldAction extends ESAction<CompletionResponse>
{
    private final String indexName;
    private final MappingPropertiesObject propertiesObject;

    public AddNotExistFieldAction(RequestContext context, ESDataSource ds, String tenantId, String accountId,
        String indexName, MappingPropertiesObject propertiesObject)
    {
        super(context, ds, tenantId, accountId);
        this.indexName = indexName;
        this.propertiesObject = propertiesObject;
    }

    @Override protected HttpRequest build()
    {
        String idxName = getIndexAllName(indexName,new Date());
        String uri = "/%s/_mapping";
        ESConfig.ESCluster esCluster = ds.getEsCluster();
        ESConfig.URL url = esCluster.getUrls().get(0);
        ElasticsearchConfig elasticsearchConfig = new ElasticsearchConfig(url.getHost(), url.getPort(),
                esCluster.getUsername(), esCluster.getPassword(), url.getSchema(), null,null);
        // For version 6 or older the include_type_name=false flag is added so a typeless mapping
        // body is accepted. The flag goes into the template before formatting, and the single %s
        // still takes the index name.
        if (ElasticSearchUtil.getVersion(elasticsearchConfig) <= 6) {
            uri += "?include_type_name=false";
        }
        String endpoint = String.format(uri,idxName);
        HttpRequest httpRequest = createRequest(endpoint, HttpRequest.ContentType.JSON, HttpRequest.RequestType.PUT);
        httpRequest.setData(object2Json(propertiesObject));
        return httpRequest;
    }

    @Override protected CompletionResponse parse(String result)
        throws JsonProcessingException
    {
        return new CompletionResponse()
        {
        };
    }
}
