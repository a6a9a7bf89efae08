/*
 * Writes a batch of rows to Elasticsearch in one bulk request and turns the per-item results into
 * a BulkResponse. The constructor captures the refresh policy from the thread's current LogORM
 * context. build() writes two NDJSON lines per row: an action header naming the document id and
 * index slice, then a body with only the row's dirty columns. parse() marks each item as written
 * or failed, logs failures and throws only when no item succeeded.
 */
package kd.bos.logorm.client.es;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.BitSet;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.government.storage.impl.elasticsearch.client.ElasticsearchConfig;
import kd.bos.government.util.ElasticSearchUtil;
import kd.bos.logorm.client.BulkResponse;
import kd.bos.logorm.codec.CodecFactory;
import kd.bos.logorm.datasource.es.ESConfig;
import kd.bos.logorm.datasource.es.ESDataSource;
import kd.bos.logorm.exception.LogORMExceptionFactory;
import kd.bos.logorm.impl.LogORMContext;
import kd.bos.logorm.impl.LogORMContextAutoCloseable;
import kd.bos.logorm.request.BatchSaveRequest;
import kd.bos.logorm.request.RequestContext;
import kd.bos.logorm.utils.HttpRequest;

public class BatchSaveAction extends ESAction<BulkResponse>
{
    private final BatchSaveRequest request;

    private final RefreshPolicy refreshPolicy;

    public BatchSaveAction(RequestContext context, ESDataSource ds, BatchSaveRequest request, String tenantId,
        String accountId)
    {
        super(context, ds, tenantId, accountId);
        this.request = request;

        // The policy is read here, so the context present when the action is created, not when it
        // runs, decides the refresh parameter. With no context the request carries no refresh
        // flag.
        LogORMContextAutoCloseable closeable = LogORMContextAutoCloseable.get();
        if (closeable != null && closeable.getContext() != null) {
            LogORMContext logORMContext = closeable.getContext();
            refreshPolicy = logORMContext.getRefreshPolicy();
        } else {
            refreshPolicy = null;
        }
    }

    @Override protected HttpRequest build()
    {
        String endpoint = "_bulk";
        if (refreshPolicy != null) {
            endpoint += "?refresh=" + refreshPolicy.getValue();
        }
        HttpRequest httpRequest = createRequest(endpoint, HttpRequest.ContentType.JSON, HttpRequest.RequestType.POST);
        StringBuilder data = new StringBuilder();
        Calendar calendar = Calendar.getInstance(context.getTimeZone());
        for (int i = 0; i < request.getRows().size(); i++) {
            Object[] row = request.getRows().get(i);
            BitSet dirty = request.getDirty().get(i);
            Map<String, Object> head = new HashMap<>(8);
            Map<String, Object> meta = new HashMap<>(8);
            String action;
            // The operator maps to the bulk action: INSERT to create, which fails for an existing
            // id; UPDATE to update, which changes fields of an existing document; and SAVE to
            // index, which writes the whole document either way.
            if (request.getOperator() == BatchSaveRequest.Operator.INSERT) {
                action = "create";
            } else if (request.getOperator() == BatchSaveRequest.Operator.UPDATE) {
                action = "update";
            } else if (request.getOperator() == BatchSaveRequest.Operator.SAVE) {
                action = "index";
            } else {
                throw LogORMExceptionFactory.create("NotSupportedBatchOperator:%s", request.getOperator());
            }
            head.put(action, meta);
            //update need wrap
            Map<String, Object> body = new HashMap<>(row.length);
            meta.put("_id", row[request.getPrimaryValueIndex()]);
            // Each row goes to the slice for its own operation date, so one batch can span several
            // slices.
            meta.put("_index", getIndexSliceName(request.getTable(), request.getOptDate().get(i)));
            ESConfig.ESCluster esCluster = ds.getEsCluster();
            ESConfig.URL url = esCluster.getUrls().get(0);
            ElasticsearchConfig elasticsearchConfig = new ElasticsearchConfig(url.getHost(), url.getPort(),
                    esCluster.getUsername(), esCluster.getPassword(), url.getSchema(), null,null);
            // Clusters of version 6 or older still need a mapping type in the action header.
            if (ElasticSearchUtil.getVersion(elasticsearchConfig) <= 6) {
                meta.put("_type", "_doc");
            }
            String[] fields = request.getColumns();
            int[] sqlTypes = request.getFieldSqlTypes();
            // Only columns flagged in the row's dirty set are sent. Each value is encoded by the
            // codec for its SQL type, using a calendar in the request's time zone.
            for (int j = 0; j < fields.length; j++) {
                if (dirty.get(j)) {
                    Object v = row[j];
                    body.put(fields[j], CodecFactory.getBySQLType(sqlTypes[j]).encode(v, calendar));
                }
            }
            data.append(object2Json(head, false)).append('\n');
            // An update takes a partial document wrapped as {"doc":{...}}, while create and index
            // take the fields directly, e.g. an UPDATE row with only name dirty gives
            // {"doc":{"name":...}}.
            if (request.getOperator() == BatchSaveRequest.Operator.UPDATE) {
                Map<String, Object> updateBody = new HashMap<>(8);
                updateBody.put("doc", body);
                body = updateBody;
            }
            // Every line, the last included, ends in a newline, which the bulk API needs at the
            // end of the body.
            data.append(object2Json(body, false)).append('\n');
        }
        httpRequest.setData(data.toString());
        return httpRequest;
    }

    @Override protected BulkResponse parse(String result)
        throws JsonProcessingException
    {
        JsonNode root = OBJECT_MAPPER.readTree(result);
        root.get("took").asInt();
        StringBuilder errorString = new StringBuilder("Batch insert/update has error,the error detail message is :\n");

        int[] intResult = new int[0];
        long[] ids = new long[0];
        JsonNode items = root.get("items");
        boolean allFail = true, hasFail = false;
        if (items instanceof ArrayNode) {
            ArrayNode arrayNode = (ArrayNode)items;
            intResult = new int[arrayNode.size()];
            ids = new long[arrayNode.size()];
            for (int i = 0; i < arrayNode.size(); i++) {
                // Each item is an object with a single key named after the action, so its first
                // value is the result holding status and _id.
                JsonNode node = arrayNode.get(i).iterator().next();
                int status = node.get("status").asInt();
                long id = node.get("_id").asLong();
                // 200 and 201 count as written. Any other status stores 0 in both arrays and adds
                // the reason, plus the caused_by reason if present, to the error text.
                if (status == 200 || status == 201) {
                    intResult[i] = 1;
                    ids[i] = id;
                    allFail = false;
                } else {
                    hasFail = true;
                    intResult[i] = 0;
                    ids[i] = 0;
                    JsonNode error = node.get("error");
                    if (error != null) {
                        String errorMsg = error.get("reason").asText("");
                        JsonNode causeBy = error.get("caused_by");
                        if (causeBy != null) {
                            errorMsg += ';';
                            errorMsg += causeBy.get("reason").asText("");
                        }
                        errorString.append("id:").append(id).append(" => ").append(errorMsg).append('\n');
                    }
                }
            }

            // Partial failures are only logged, and the call still returns with 0 for the failed
            // rows. An empty items array leaves allFail true and so throws.
            if (hasFail) {
                log.error(errorString.toString());
            }
            //全失败抛异常
            if (allFail) {
                throw LogORMExceptionFactory.createWithContext("Batch insert/update all fail.");
            }
        }

        // When items is absent or not an array, both arrays stay empty and nothing is thrown.
        return new BulkResponse(Collections.emptyList(), intResult, ids);
    }
}
