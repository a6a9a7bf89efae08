/*
 * Base for every Elasticsearch call: a subclass's build produces an HttpRequest, execute sends it,
 * turns error replies into typed exceptions and passes a successful body to the subclass's parse.
 * The constructor takes the schema from the data source and resolves the cluster version, so each
 * action needs a data source with at least one configured URL. Index names come from the slice
 * strategy named in the request context, combined with the schema. When request logging is on,
 * execute gathers method, endpoint, host, status and elapsed time into one log entry, with both
 * bodies replaced by a fixed mask.
 */
package kd.bos.logorm.client.es;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Date;

import kd.bos.government.storage.impl.elasticsearch.client.ElasticsearchConfig;
import kd.bos.government.util.ElasticSearchUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.client.CompletionResponse;
import kd.bos.logorm.client.es.optimization.DateInterval;
import kd.bos.logorm.config.LogORMConfig;
import kd.bos.logorm.datasource.es.ESConfig;
import kd.bos.logorm.datasource.es.ESDataSource;
import kd.bos.logorm.datasource.es.RestClientFactory;
import kd.bos.logorm.exception.LogORMExceptionFactory;
import kd.bos.logorm.exception.es.CharacterNotSupportedException;
import kd.bos.logorm.exception.es.IndexNotFoundException;
import kd.bos.logorm.exception.es.SqlParseException;
import kd.bos.logorm.exception.es.TypeMissingException;
import kd.bos.logorm.request.RequestContext;
import kd.bos.logorm.utils.HttpRequest;
import kd.bos.logorm.utils.HttpResponse;
import kd.bos.logorm.utils.HttpUtils;
import kd.bos.logorm.utils.ObjectMapperUtils;

public abstract class ESAction<T extends CompletionResponse> {

    protected static final Log log = LogFactory.getLog("LogORM");

    /**
     * Built with indentation off, the same setting DeleteAction uses when it reads replies.
     */
    protected static final ObjectMapper OBJECT_MAPPER = ObjectMapperUtils.getMapper(false);

    protected final RequestContext context;
    protected final String tenantId;
    protected final String accountId;
    protected String schema;
    protected ESDataSource ds;
    protected int esVersion;

    protected ESAction(RequestContext context, ESDataSource ds, String tenantId, String accountId) {
        this.context = context;
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.ds = ds;
        this.schema = this.ds.getSchema();
        initESVersion();
    }

    /**
     * A null content type skips setContentType; FlushIndexAction passes null because it posts
     * without a body.
     */
    protected final HttpRequest createRequest(String endpoint, HttpRequest.ContentType contentType, HttpRequest.RequestType requestType) {
        HttpRequest request = new HttpRequest();
        if (contentType != null) {
            request.setContentType(contentType);
        }

        request.setRequestType(requestType);
        request.setEndpoint(endpoint);
        request.setClient(ds.getClient());

        return request;
    }

    /**
     * Runs build, the HTTP call and parse in that order. build runs before timing starts, so the
     * logged cost covers only the request and parsing.
     */
    public final T execute() {

        HttpRequest request = build();
        StringBuilder requestLog = new StringBuilder(1024);
        long start = System.currentTimeMillis();
        boolean logElasticRequest = LogORMConfig.isLogElasticRequest();

        // Only the label is written now, because the host is known only after the response; it is
        // spliced in right after the label.
        if (logElasticRequest && LogORMConfig.isLogElasticRequestHost()) {
            requestLog.append("host:").append('\n');
        }
        if (logElasticRequest) {
            requestLog.append(request.getRequestType()).append(' ').append(request.getEndpoint());
            requestLog.append('\n');
        }

        if (logElasticRequest && LogORMConfig.isLogElasticRequestRequestBody()) {
            requestLog.append("body:\n").append(">>>Security!!! The parameters have been hidden<<<").append('\n');
        }

        HttpResponse rsp = HttpUtils.request(request);
        T response;
        try {
            if (logElasticRequest && LogORMConfig.isLogElasticRequestHost()) {
                // The insert offset is the label's length, which points just past "host:" because
                // that label is the first text appended.
                requestLog.insert("host:".length(), rsp.getHost());
            }
            if (logElasticRequest && rsp.getStatusLine() != null) {
                requestLog.append(rsp.getStatusLine().toString()).append("\n");
            }

            if (logElasticRequest && LogORMConfig.isLogElasticRequestResponseBody()) {
                requestLog.append("body:\n").append(">>>Security!!! The parameters have been hidden<<<").append('\n');
            }

            // Known server messages are matched by substring and mapped to specific exception
            // types, so callers can react to them; for example, ElasticFieldUpdateManager treats a
            // missing index as nothing to update. Any other failure becomes a generic exception.
            if (!rsp.isOk()) {
                String errorMsg = "";
                if (rsp.getError() != null && rsp.getError().getMessage() != null) {
                    errorMsg = rsp.getError().getMessage();
                }

                log.error("RequestElasticError:" + errorMsg + "\n" + request.toString());
                if (errorMsg.contains("no such index")) {
                    throw new IndexNotFoundException(errorMsg, rsp.getError());
                } else if (errorMsg.contains("Unknown index")) {
                    throw new IndexNotFoundException(errorMsg, rsp.getError());
                } else if (errorMsg.contains("type_missing_exception")) {
                    throw new TypeMissingException(errorMsg, rsp.getError());
                } else if (errorMsg.contains("Invalid char [*] found")) {
                    throw new CharacterNotSupportedException(errorMsg, rsp.getError());
                } else if (errorMsg.contains("input_mismatch_exception")) {
                    throw new SqlParseException(errorMsg, rsp.getError());
                } else if (rsp.getError() instanceof IllegalStateException &&
                        errorMsg.contains("Request cannot be executed; I/O reactor status: STOPPED")) {
                    // I/O reactor 已停止时，将数据源置为无效以便重建
                    RestClientFactory.invalidDataSource(tenantId, accountId);
                    // The hint goes into the generic exception thrown just below. The invalidated
                    // data source lets a later call get a fresh client.
                    errorMsg += ";please retry again.";
                }
                throw LogORMExceptionFactory.create("Execute error," + errorMsg, rsp.getError());
            }
            // Parse failures are rethrown through the library's exception factory, keeping the
            // Jackson exception as the cause.
            try {
                response = parse(rsp.getData());
            } catch (JsonProcessingException e) {
                throw LogORMExceptionFactory.create("Parse result error," + e.getMessage(), e);
            }
        } finally {
            // Runs on success and on failure alike. The cost line is put at the front of the
            // entry, and the logging flag is read again here.
            String cost = String.format("#cost:%dms\n", System.currentTimeMillis() - start);
            requestLog.insert(0, cost);
            if (LogORMConfig.isLogElasticRequest()) {
                log.info(requestLog.toString());
            }
        }
        return response;
    }

    protected String object2Json(Object object) {
        return object2Json(object, true);
    }

    /**
     * Example: object2Json(boolQuery) passes indent=true, so the bodies DeleteAction sends are
     * pretty-printed.
     */
    protected String object2Json(Object object, boolean indent) {
        try {
            return ObjectMapperUtils.getMapper(indent).writeValueAsString(object);
        } catch (IOException e) {
            throw LogORMExceptionFactory.create("Serialize param to json fail," + e.getMessage(), e);
        }
    }

    /**
     * The strategy is looked up on each call from the context, so each action follows the slice
     * setting of its own request.
     */
    protected String getIndexAllName(String table, Date date) {
        IndexSliceStrategy indexSliceStrategy = IndexSliceStrategy.of(context.getSliceStrategy());
        return indexSliceStrategy.getIndexAllName(schema, table, date);
    }

    protected String getIndexSliceName(String table, Date date) {
        IndexSliceStrategy indexSliceStrategy = IndexSliceStrategy.of(context.getSliceStrategy());
        return indexSliceStrategy.getIndexSliceName(schema, table, date);
    }


    /**
     * Same as the two-argument form, but passes a DateInterval on to the strategy.
     */
    protected String getIndexAllName(String table, Date date, DateInterval interval){
        IndexSliceStrategy indexSliceStrategy = IndexSliceStrategy.of(context.getSliceStrategy());
        return indexSliceStrategy.getIndexAllName(schema, table, date, interval);
    }


    protected abstract HttpRequest build();

    protected abstract T parse(String result) throws JsonProcessingException;

    /**
     * Uses only the cluster's first URL together with its credentials. An empty URL list makes
     * get(0) throw, which fails the constructor.
     */
    private void initESVersion() {
        ESConfig.ESCluster esCluster = ds.getEsCluster();
        ESConfig.URL url = esCluster.getUrls().get(0);
        ElasticsearchConfig elasticsearchConfig = new ElasticsearchConfig(url.getHost(), url.getPort(), esCluster.getUsername(), esCluster.getPassword(), url.getSchema(), null, null);
        esVersion = ElasticSearchUtil.getVersion(elasticsearchConfig);
    }
}
