/*
 * Builds a DeleteRequest for one entity by rewriting each where filter against the entity's
 * metadata and pairing the result with its table name.
 */
package kd.bos.logorm.impl;

import kd.bos.logorm.request.DeleteRequest;
import kd.bos.orm.query.QFilter;

public class DeleteActionBuilder {
    private final QFilterValid qFilterValid = QFilterValid.getINSTANCE();
    private final DataEntityMetaProvider dataEntityMetaProvider;
    private final String entityName;
    private final QFilter[] where;

    private final boolean esClient;

    public DeleteActionBuilder(DataEntityMetaProvider dataEntityMetaProvider, String entityName, QFilter[] where, boolean esClient) {
        this.dataEntityMetaProvider = dataEntityMetaProvider;
        this.entityName = entityName;
        this.where = where;
        this.esClient = esClient;
    }

    public DeleteRequest build() {
        EntityMetadataContext metadata = dataEntityMetaProvider.getEntityMetadata(entityName);
        //这里需要克隆一份
        QFilter[] filters = new QFilter[where.length];
        // Each filter is copied before rewriting, so the transforms work on copies and not on the
        // caller's QFilter objects; an empty where yields an empty filter array.
        for (int i = 0; i < where.length; i++) {
            filters[i] = qFilterReBuilder(where[i].copy(), metadata, entityName);
        }
        return new DeleteRequest(entityName, metadata.getTableName(), filters);
    }

    private QFilter qFilterReBuilder(QFilter filter, EntityMetadataContext metadata, String entityName) {
        // Order matters. FtLike2QFilter translation runs first, and validation then sees property
        // names. Only after that are names mapped to column names, with esClient passed to the
        // mapper.
        QFilter qFilter = new FtLike2QFilter().trans(filter, metadata);
        qFilterValid.check(qFilter);
        qFilter = new QFilterProperty2ColumnName(metadata, entityName, esClient).trans(qFilter);
        return qFilter;
    }
}
