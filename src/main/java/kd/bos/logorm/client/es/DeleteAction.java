/*
 * Deletes log documents that match a set of QFilter conditions by sending one delete-by-query POST
 * to Elasticsearch, and returns the number of documents the server reports as removed. build turns
 * the request's where filters into a query body in one of two ways: it asks the server to
 * translate them through a separate TranslateAction, or it builds a BoolQuery locally. execute in
 * the base class then sends the request and hands the reply to parse.
 */
package kd.bos.logorm.client.es;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.logorm.client.DeleteByQueryResponse;
import kd.bos.logorm.config.LogORMConfig;
import kd.bos.logorm.datasource.es.ESDataSource;
import kd.bos.logorm.exception.LogORMExceptionFactory;
import kd.bos.logorm.request.DeleteRequest;
import kd.bos.logorm.request.RequestContext;
import kd.bos.logorm.utils.HttpRequest;
import kd.bos.logorm.utils.ObjectMapperUtils;
import kd.bos.orm.query.QFilter;

public class DeleteAction extends ESAction<DeleteByQueryResponse> {

    private final DeleteRequest request;

    public DeleteAction(RequestContext context, ESDataSource ds, DeleteRequest request, String tenantId, String accountId) {
        super(context, ds, tenantId, accountId);
        this.request = request;
    }

    /**
     * The target is the all-index name for the table as of the current time, so the delete reaches
     * every index the slice strategy groups under that name.
     */
    @Override
    protected HttpRequest build() {
        HttpRequest httpRequest = createRequest(
                getIndexAllName(request.getTable(), new Date()) + "/_delete_by_query",
                HttpRequest.ContentType.JSON,
                HttpRequest.RequestType.POST);

        // String forms of the filters are built only in debug mode, where they are logged next to
        // the generated body.
        List<String> qFilters2String = null;
        if (context.isDebug()) {
            qFilters2String = new ArrayList<>(request.getWhere().length);
            for (QFilter qFilter : request.getWhere()) {
                qFilters2String.add(qFilter.toString());
            }
        }

        String data;
        // Server translation costs an extra request made before this one is sent. The local path
        // reads dates in the request context's time zone.
        if (LogORMConfig.isUseServerTranslateFilter()) {
            TranslateAction translateAction = new TranslateAction(context, ds, tenantId, accountId, request.getTable(), request.getWhere());
            TranslateResponse response = translateAction.execute();
            data = object2Json(response.getQuery());
        } else {
            Calendar calendar = Calendar.getInstance(context.getTimeZone());
            BoolQuery boolQuery = BoolQuery.create(request.getWhere(), calendar, false);
            data = object2Json(boolQuery);
        }

        httpRequest.setData(data);
        if (context.isDebug()) {
            context.getDebugLog().info("QFilter[] => BoolQuery : {} => {}", qFilters2String, data);
        }
        return httpRequest;
    }

    @Override
    protected DeleteByQueryResponse parse(String result) throws JsonProcessingException {
        ObjectMapper objectMapper = ObjectMapperUtils.getMapper(false);
        JsonNode root = objectMapper.readTree(result);
        // Jackson's asInt yields 0 for a non-numeric value, so only an absent field counts as a
        // failure.
        JsonNode deleted = root.get("deleted");
        if (deleted != null) {
            return new DeleteByQueryResponse(deleted.asInt());
        } else {
            throw LogORMExceptionFactory.createWithContext("Delete fail, server not return deleted count.");
        }
    }
}
