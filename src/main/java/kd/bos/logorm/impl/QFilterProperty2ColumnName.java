/*
 * Rewrites a QFilter so that each node it visits names a database column instead of an entity
 * property, using the entity metadata to resolve the column. For an ES client, like and not like
 * conditions on CLOB or NCLOB properties are pointed at the column's ".raw" form instead. Each
 * node is changed in place, so callers should pass a copy.
 */
package kd.bos.logorm.impl;

import java.sql.Types;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.oql.g.expr.SelectFields;

class QFilterProperty2ColumnName {
    private final EntityMetadataContext entityMetadataContext;

    private final String entityName;

    private final boolean esClient;

    public QFilterProperty2ColumnName(EntityMetadataContext entityMetadataContext, String entityName, boolean esClient) {
        this.entityMetadataContext = entityMetadataContext;
        this.entityName = entityName;
        this.esClient = esClient;
    }


    public QFilter trans(QFilter filter) {
        return filter.trans(qFilter -> {
            SelectFields s = SelectFields.parseFrom(qFilter.getProperty());
            // Only the first parsed field is used; the filter property is expected to name a
            // single field.
            List<PropertyField> propertyFields = s.createPropertyFields(entityName);
            // 获取字段, 这里似乎是单元素
            String property = propertyFields.get(0).toSingleTableSelectField(false, entityMetadataContext::getPropertyField);
            if (esClient && (qFilter.getCP().equalsIgnoreCase("like") || qFilter.getCP().equalsIgnoreCase("not like"))) {
                // The lookup uses the original property name, because the node is not rewritten
                // until __setProperty below.
                EntityProperty entityProperty = entityMetadataContext.getEntityProperty(qFilter.getProperty());
                if (entityProperty != null && (entityProperty.getSqlType() == Types.NCLOB || entityProperty.getSqlType() == Types.CLOB)) {
                    // Example: a like filter on a CLOB property whose column is fdesc becomes
                    // fdesc.raw; other SQL types, or a property with no metadata, keep the plain
                    // column.
                    property = property + ".raw";
                }
            }
            // Mutates this node and returns it, so the filter passed to trans is itself changed.
            qFilter.__setProperty(property);
            return qFilter;
        });
    }
}
