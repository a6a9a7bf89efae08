/*
 * Fetches the next page of an Elasticsearch SQL query from a cursor returned by an earlier page.
 * build() posts the cursor as JSON to the SQL endpoint that matches the cluster version. parse()
 * wraps the returned rows in an ESRowContainer along with the next cursor, if any, so paging can
 * continue from there.
 */
package kd.bos.logorm.client.es;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import kd.bos.government.storage.impl.elasticsearch.client.ElasticsearchConfig;
import kd.bos.government.util.ElasticSearchUtil;
import kd.bos.logorm.datasource.es.ESConfig;
import kd.bos.logorm.datasource.es.ESDataSource;
import kd.bos.logorm.request.RequestContext;
import kd.bos.logorm.utils.HttpRequest;

public class CursorAction extends ESAction<ESQueryCompletionResponse>
{
    private final String cursor;

    public CursorAction(RequestContext context, ESDataSource ds, String tenantId, String accountId, String cursor)
    {
        super(context, ds, tenantId, accountId);
        this.cursor = cursor;
    }

    @Override
    protected HttpRequest build()
    {
        String uri = "";
        ESConfig.ESCluster esCluster = ds.getEsCluster();
        ESConfig.URL url = esCluster.getUrls().get(0);
        ElasticsearchConfig elasticsearchConfig = new ElasticsearchConfig(url.getHost(), url.getPort(),
                esCluster.getUsername(), esCluster.getPassword(), url.getSchema(), null,null);
        // Versions 6 and older serve SQL under the _xpack path and later ones under /_sql. Both
        // ask for the JSON output that parse() reads.
        if (ElasticSearchUtil.getVersion(elasticsearchConfig) <= 6) {
            uri += "/_xpack/sql?format=json";
        } else {
            uri += "/_sql?format=json";
        }
        HttpRequest request = createRequest(uri, HttpRequest.ContentType.JSON, HttpRequest.RequestType.POST);
        Map<String, String> data = new HashMap<>();
        data.put("cursor", cursor);
        request.setData(object2Json(data));
        return request;
    }

    @Override
    public ESQueryCompletionResponse parse(String result) throws JsonProcessingException
    {
        final JsonNode root = OBJECT_MAPPER.readTree(result);
        JsonNode nextCursor = root.get("cursor");
        // A reply without a cursor field gives null, which is handed to the row container as its
        // cursor key.
        String cursorKey = nextCursor == null ? null : nextCursor.asText();
        final ESRowContainer rowContainer = new ESRowContainer(context, ds, null, tenantId, accountId, cursorKey,
                root.get("rows").iterator());
        return new ESQueryCompletionResponse(rowContainer, null);
    }
}
