/*
 * Triggers Elasticsearch field updates for an entity through ElasticFieldUpdateManager, using the
 * current request's tenant and account ids. Both overloads act only when the client is an
 * ElasticSearchClient, which ClientProvider.get always returns, and the entity's LogORM from
 * LogORMFactory is a LogORMElasticImpl; otherwise they do nothing.
 */
package kd.bos.logorm.impl;

import kd.bos.db.RequestContextInfo;
import kd.bos.logorm.client.ElasticSearchClient;
import kd.bos.logorm.client.es.ElasticFieldUpdateManager;
import kd.bos.logorm.request.RequestContext;

public class ElasticFieldSync {
    private ElasticFieldSync() {

    }

    @Deprecated
    public static void update(String entityName) {
        if (new ClientProvider().get() instanceof ElasticSearchClient
                && LogORMFactory.create(entityName) instanceof LogORMElasticImpl) {
            // Each call builds a new metadata provider, so no cached metadata is shared with
            // earlier calls.
            RequestContext context = new RequestContext(DataEntityMetaProvider.create());
            RequestContextInfo rc = RequestContextInfo.get();
            String tenantId = rc.getTenantId();
            String accountId = rc.getAccountId();
            EntityMetadataContext entityMetadataContext = context.getDataEntityMetaProvider().getEntityMetadata(entityName);

            ElasticFieldUpdateManager.updateField(entityName, context, tenantId, accountId, entityMetadataContext);
        }
    }

    /**
     * Uses the caller's metadata instead of resolving it through a new provider as the deprecated
     * overload does.
     */
    public static void update(String entityName, EntityMetadataContext entityMetadata) {
        if (new ClientProvider().get() instanceof ElasticSearchClient
                && LogORMFactory.create(entityName) instanceof LogORMElasticImpl) {
            RequestContext context = new RequestContext(DataEntityMetaProvider.create());
            RequestContextInfo rc = RequestContextInfo.get();
            String tenantId = rc.getTenantId();
            String accountId = rc.getAccountId();

            ElasticFieldUpdateManager.updateField(entityName, context, tenantId, accountId, entityMetadata);
        }
    }
}
