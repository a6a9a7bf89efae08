/*
 * Builds an Elasticsearch SQL query from a QueryRequest, posts it, and turns the JSON reply into a
 * DataSet. build picks the SQL endpoint by the cluster's major version. It narrows the index
 * pattern by any date interval found in the filters, then assembles SELECT, FROM, WHERE, ORDER BY
 * and LIMIT clauses with a fetch_size. parse reads the reply's column list to build row metadata
 * and one codec per column. It hands the rows and any cursor to ESRowContainer and applies offset
 * paging with range.
 */
package kd.bos.logorm.client.es;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.government.storage.impl.elasticsearch.client.ElasticsearchConfig;
import kd.bos.government.util.ElasticSearchUtil;
import kd.bos.logorm.client.ConditionSqlBuilder;
import kd.bos.logorm.client.QueryCompletionResponse;
import kd.bos.logorm.client.es.optimization.DateInterval;
import kd.bos.logorm.client.es.optimization.Optimization;
import kd.bos.logorm.codec.Codec;
import kd.bos.logorm.codec.CodecFactory;
import kd.bos.logorm.datasource.es.ESConfig;
import kd.bos.logorm.datasource.es.ESDataSource;
import kd.bos.logorm.request.QueryRequest;
import kd.bos.logorm.request.RequestContext;
import kd.bos.logorm.utils.HttpRequest;
import kd.bos.orm.query.QFilter;

public class QueryAction extends ESAction<QueryCompletionResponse> {
    private final QueryRequest request;

    public QueryAction(RequestContext context, ESDataSource ds, QueryRequest request, String tenantId, String accountId) {
        super(context, ds, tenantId, accountId);
        this.request = request;
    }

    @Override
    protected HttpRequest build() {
        String uri = "";
        ESConfig.ESCluster esCluster = ds.getEsCluster();
        // Only the first configured URL is used to read the server version.
        ESConfig.URL url = esCluster.getUrls().get(0);
        ElasticsearchConfig elasticsearchConfig = new ElasticsearchConfig(url.getHost(), url.getPort(), esCluster.getUsername(), esCluster.getPassword(), url.getSchema(), null, null);
        // Servers at version 6 or below serve SQL under /_xpack/sql, later ones under /_sql; both
        // ask for JSON output.
        if (ElasticSearchUtil.getVersion(elasticsearchConfig) <= 6) {
            uri += "/_xpack/sql?format=json";
        } else {
            uri += "/_sql?format=json";
        }
        HttpRequest httpRequest = createRequest(
                uri,
                HttpRequest.ContentType.JSON,
                HttpRequest.RequestType.POST
        );
        StringBuilder builder = new StringBuilder();
        // A date interval parsed from the filters lets the index pattern cover fewer indices; null
        // means no usable interval, so every index of the table is matched.
        DateInterval dateInterval = Optimization.analysisFilterDateInterval(request.getWhere(), request.getOptDatePropertyName());
        String tableName;
        if (dateInterval == null) {
            //没有日期区间时查询全部索引
            tableName = getIndexAllName(request.getTable(), new Date());
        } else {
            tableName = getIndexAllName(request.getTable(), new Date(), dateInterval);
        }
        builder.append("SELECT ");
        List<String> queryField = new ArrayList<>(request.getSelect().length);
        for (QueryRequest.SelectItem field : request.getSelect()) {
            String columnName = field.getColumnName();
            queryField.add(columnName);
        }
        builder.append(String.join(",", queryField)).append(" FROM ");
        // The index name is double-quoted because Elasticsearch SQL needs quoting for identifiers
        // containing characters such as '-' or '*'.
        builder.append('\"').append(tableName).append('\"');
        QFilter[] where = request.getWhere();
        // A null or empty filter array produces no WHERE clause at all.
        if (where != null && where.length > 0) {
            builder.append(" WHERE ");
            List<String> conditions = new ArrayList<>(where.length);
            Calendar calendar = Calendar.getInstance(context.getTimeZone());
            for (QFilter filter : where) {
                //索引范围已在前面解析,这里不再优化,所以optimization为false
                conditions.add(String.format("(%s)", new ConditionSqlBuilder(filter, false, calendar).getSql()));
            }
            builder.append(String.join(" AND ", conditions));
        }
        if (request.getOrderBy() != null && request.getOrderBy().length > 0) {
            QueryRequest.OrderByItem[] orderByItems = request.getOrderBy();
            List<String> orderBys = new ArrayList<>(orderByItems.length);
            for (QueryRequest.OrderByItem orderByItem : orderByItems) {
                // Ordering is upper-cased, so "asc" becomes "ASC".
                orderBys.add(orderByItem.getColumnName() + " " + orderByItem.getOrdering().toUpperCase());
            }
            builder.append(" ORDER BY ").append(String.join(",", orderBys));
        }
        // No OFFSET clause is emitted, so the offset is folded into LIMIT and the leading rows are
        // cut off later in parse. For example, offset 20 with limit 10 sends LIMIT 30, then
        // range(20, 10). With an offset but no limit, neither LIMIT nor range is applied.
        if (request.getLimit() != null) {
            int limit = request.getLimit();
            if (request.getOffset() != null) {
                limit += request.getOffset();
            }
            builder.append(" LIMIT ").append(limit);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("query", builder.toString());
        // fetch_size sets how many rows come back per page; further pages are reached through the
        // cursor handed to ESRowContainer.
        data.put("fetch_size", context.getFetchSize());
        httpRequest.setData(object2Json(data));
        return httpRequest;
    }

    @Override
    protected QueryCompletionResponse parse(String result) throws JsonProcessingException {
        JsonNode root = OBJECT_MAPPER.readTree(result);
        // The columns array follows SELECT order, which initRowMeta and initCodec rely on to line
        // up by index.
        ArrayNode metaArrayNode = (ArrayNode) root.get("columns");
        RowMeta meta = initRowMeta(request, metaArrayNode);
        Codec<?>[] codecs = initCodec(metaArrayNode);
        JsonNode cursor = root.get("cursor");
        // The reply has no cursor when no further page exists, so the container receives a null
        // key.
        String cursorKey = cursor == null ? null : cursor.asText();
        ESRowContainer rowContainer = new ESRowContainer(context, this.ds, codecs, tenantId, accountId, cursorKey, root.get("rows").iterator());
        DataSet ds = Algo.create("LogORM").createDataSet(rowContainer, meta);
        // Paging is trimmed only when both offset and limit are set, matching the LIMIT widening
        // done in build.
        if (request.getOffset() != null && request.getLimit() != null) {
            ds = ds.range(request.getOffset(), request.getLimit());
        }
        return new QueryCompletionResponse(ds);
    }

    private RowMeta initRowMeta(QueryRequest action, ArrayNode metaArrayNode) {
        DataType[] dts = new DataType[metaArrayNode.size()];
        for (int i = 0; i < metaArrayNode.size(); i++) {
            // The type string reported by Elasticsearch for each column is mapped to the algo data
            // type.
            dts[i] = kd.bos.logorm.codec.DataType.parseDataType(metaArrayNode.get(i).get("type").asText()).getAlgoDataType();
        }
        String[] fields = new String[dts.length];
        QueryRequest.SelectItem[] select = action.getSelect();
        // Field names come from the i-th select item's property name, not the column name, paired
        // by position with the i-th reply column.
        for (int i = 0; i < select.length; i++) {
            fields[i] = select[i].getPropertyName();
        }
        return new RowMeta(fields, dts);
    }

    private Codec<?>[] initCodec(ArrayNode metaArrayNode) {
        Codec<?>[] codecs = new Codec[metaArrayNode.size()];
        for (int i = 0; i < metaArrayNode.size(); i++) {
            // Codecs are chosen from the same type strings, so codecs[i] decodes column i.
            codecs[i] = CodecFactory.getByDataType(metaArrayNode.get(i).get("type").asText());
        }
        return codecs;
    }
}
