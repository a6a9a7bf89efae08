/*
 * Asks Elasticsearch to flush the indices of an entity's table. The entity name is resolved to its
 * table through the context's metadata provider. The date and flushAll then choose between one
 * dated slice and the all-index name; the reply body is never read.
 */
package kd.bos.logorm.client.es;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Date;

import kd.bos.logorm.client.CompletionResponse;
import kd.bos.logorm.datasource.es.ESDataSource;
import kd.bos.logorm.impl.DataEntityMetaProvider;
import kd.bos.logorm.impl.EntityMetadataContext;
import kd.bos.logorm.request.RequestContext;
import kd.bos.logorm.utils.HttpRequest;

public class FlushIndexAction extends ESAction<CompletionResponse> {

    /**
     * 实体名称
     */
    private final String entityName;

    /**
     * 索引日期，决定索引名字
     */
    private final Date date;

    /**
     * 是否刷新索引别名下所有索引
     */
    private final boolean flushAll;

    /**
     * Flushes only the slice for the given date.
     */
    public FlushIndexAction(RequestContext context, ESDataSource ds, String tenantId, String accountId, String entityName, Date date) {
        super(context, ds, tenantId, accountId);
        this.entityName = entityName;
        this.date = date;
        this.flushAll = false;
    }

    /**
     * @param flushAll   是否刷新索引别名下所有索引，true 表示，将索引别名下任意索引刷新
     */
    public FlushIndexAction(RequestContext context, ESDataSource ds, String tenantId, String accountId, String entityName, Date date, boolean flushAll) {
        super(context, ds, tenantId, accountId);
        this.entityName = entityName;
        this.date = date;
        this.flushAll = flushAll;
    }

    @Override
    protected HttpRequest build() {
        DataEntityMetaProvider dataEntityMetaProvider = context.getDataEntityMetaProvider();
        EntityMetadataContext metadataContext = dataEntityMetaProvider.getEntityMetadata(entityName);

        // No content type is passed, as the POST carries no body. Example: with flushAll false,
        // the endpoint is /<slice name>/_flush for the given date.
        return createRequest(String.format("/%s/_flush",
                (flushAll ? getIndexAllName(metadataContext.getTableName(), date) : getIndexSliceName(metadataContext.getTableName(), date))),
                null,
                HttpRequest.RequestType.POST);
    }

    @Override
    protected CompletionResponse parse(String result) throws JsonProcessingException {
        // Any successful reply counts as done, since execute has already thrown for error statuses
        // before parse runs.
        return new CompletionResponse() {
        };
    }


}
