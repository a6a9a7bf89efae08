/*
 * Uses the Elasticsearch SQL translate endpoint to turn a table name and filters into query DSL
 * without running a search. build writes a SELECT over every index of the table, with the filters
 * joined by AND, and posts it as a TranslateObject. parse keeps only the "query" member of the
 * reply and wraps it in a TranslateResponse. That response's getQuery can then be serialized as a
 * body of the form {"query": ...}.
 */
package kd.bos.logorm.client.es;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.government.storage.impl.elasticsearch.client.ElasticsearchConfig;
import kd.bos.government.util.ElasticSearchUtil;
import kd.bos.logorm.client.ConditionSqlBuilder;
import kd.bos.logorm.datasource.es.ESConfig;
import kd.bos.logorm.datasource.es.ESDataSource;
import kd.bos.logorm.request.RequestContext;
import kd.bos.logorm.utils.HttpRequest;
import kd.bos.logorm.utils.ObjectMapperUtils;
import kd.bos.logorm.utils.PresetPropertyUtils;
import kd.bos.orm.query.QFilter;

public class TranslateAction extends ESAction<TranslateResponse> {
    private final String table;
    private final QFilter[] where;

    public TranslateAction(RequestContext context, ESDataSource ds, String tenantId, String accountId, String table, QFilter[] where) {
        super(context, ds, tenantId, accountId);
        this.table = table;
        this.where = where;
    }

    @Override
    protected HttpRequest build() {
        ESConfig.ESCluster esCluster = ds.getEsCluster();
        ESConfig.URL url = esCluster.getUrls().get(0);
        ElasticsearchConfig elasticsearchConfig = new ElasticsearchConfig(url.getHost(), url.getPort(), esCluster.getUsername(), esCluster.getPassword(), url.getSchema(), null, null);
        String uri;
        // Servers at version 6 or below expose translate under /_xpack/sql, later ones under
        // /_sql.
        if (ElasticSearchUtil.getVersion(elasticsearchConfig) <= 6) {
            uri = "/_xpack/sql/translate";
        } else {
            uri = "/_sql/translate";
        }
        HttpRequest httpRequest = createRequest(
                uri,
                HttpRequest.ContentType.JSON,
                HttpRequest.RequestType.POST
        );
        // Only the sort column is selected, and the index pattern ignores dates, so the translated
        // query covers every index of the table.
        StringBuilder sqlBuilder = new StringBuilder("SELECT ")
                .append(PresetPropertyUtils.getSortColumnName())
                .append(" FROM ")
                .append('\"')
                .append(getIndexAllName(table, new Date()))
                .append('\"')
                .append(" WHERE ");
        List<String> conditions = new ArrayList<>(10);
        for (QFilter qFilter : where) {
            //因为全量匹配.所以不需要使用索引优化
            ConditionSqlBuilder conditionSqlBuilder = new ConditionSqlBuilder(qFilter, false, Calendar.getInstance(context.getTimeZone()));
            // Each filter becomes its SQL text through ConditionSqlBuilder; the results are then
            // joined with AND.
            conditions.add(conditionSqlBuilder.getSql());
        }
        sqlBuilder.append(String.join(" AND ", conditions));
        // Translate only converts the statement and does not run it; parse discards everything but
        // "query", so LIMIT 1 affects only the size part of the translated body.
        sqlBuilder.append(" LIMIT 1");
        TranslateObject translateObject = new TranslateObject(sqlBuilder.toString());
        httpRequest.setData(object2Json(translateObject));
        return httpRequest;
    }

    @Override
    protected TranslateResponse parse(String result) throws JsonProcessingException {
        // The reply root is read as an object; root.get("query") yields null if that member is
        // absent.
        ObjectNode root = (ObjectNode) ObjectMapperUtils.getMapper(false).readTree(result);
        return new TranslateResponse(root.get("query"));
    }
}
