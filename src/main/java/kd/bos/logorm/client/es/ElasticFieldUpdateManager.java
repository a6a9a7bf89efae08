/*
 * Brings an index mapping up to date with entity metadata by adding the columns the index lacks.
 * It reads the current index fields, compares them with the entity's column names ignoring case,
 * and sends one mapping update for the missing ones. It then flushes every index under the table's
 * all-index name. A missing index or type, an empty field list or the placeholder table name ends
 * the call without changes.
 */
package kd.bos.logorm.client.es;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.codec.DataType;
import kd.bos.logorm.datasource.es.ESDataSource;
import kd.bos.logorm.datasource.es.RestClientFactory;
import kd.bos.logorm.exception.es.IndexNotFoundException;
import kd.bos.logorm.exception.es.TypeMissingException;
import kd.bos.logorm.impl.EntityMetadataContext;
import kd.bos.logorm.impl.EntityProperty;
import kd.bos.logorm.request.RequestContext;

/**
 * 用来更新实体元数据到elastic mapping, 使用 {@link ElasticFieldUpdateManager#updateField(String, RequestContext, String, String, EntityMetadataContext)}方法
 */
public class ElasticFieldUpdateManager {

    private static final Log log = LogFactory.getLog("LogORM");

    public static void updateField(String entityName, RequestContext context, String tenantId, String accountId, EntityMetadataContext entityMetadataContext) {

        // 对默认值告警
        if ("t_isv_1".equalsIgnoreCase(entityMetadataContext.getTableName())) {
            // The match ignores case, so T_ISV_1 is skipped as well.
            log.warn("Update elastic field fail,the table name is default value:t_isv_1 .");
            return;
        }

        ESDataSource dataSource = RestClientFactory.getClient(tenantId, accountId);

        GetIndexFieldAction getIndexFieldAction = new GetIndexFieldAction(entityMetadataContext.getTableName(), context, dataSource, tenantId, accountId);
        GetIndexFieldResponse response;
        try {
            // Only missing-index and missing-type errors are swallowed, since there is no mapping
            // to extend; every other failure is rethrown unchanged.
            response = getIndexFieldAction.execute();
        } catch (Exception ex) {
            // 不存在时直接返回
            if (ex instanceof IndexNotFoundException || ex instanceof TypeMissingException) {
                return;
            }
            throw ex;
        }
        if (response.getFields().isEmpty()) {
            log.warn("Index:%s has return empty field.", response.getIndex());
            return;
        }

        List<GetIndexFieldResponse.Field> fields = response.getFields();
        Set<String> elasticFieldNameSet = new HashSet<>(fields.size());
        List<EntityProperty> needAddField = new ArrayList<>(fields.size());

        // Names are lower-cased on both sides. Example: index fields ID and name with columns id,
        // Name and age leave only age to add.
        for (GetIndexFieldResponse.Field field : fields) {
            elasticFieldNameSet
                    .add(field.getName().toLowerCase());
        }

        for (String columnName : entityMetadataContext.getColumnNames()) {
            // 字段不存在, 添加不存在字段
            if (!elasticFieldNameSet.contains(columnName.toLowerCase())) {
                needAddField.add(entityMetadataContext.getColumnProperty(columnName));
            }
        }

        if (needAddField.isEmpty()) {
            return;
        }

        String[] needAddColumnNames = new String[needAddField.size()];
        DataType[] needAddDataTypes = new DataType[needAddField.size()];
        for (int i = 0; i < needAddField.size(); i++) {
            EntityProperty property = needAddField.get(i);
            needAddColumnNames[i] = property.getColumnName();
            // The JDBC type of each property picks the codec DataType that drives the generated
            // mapping entry.
            needAddDataTypes[i] = DataType.getByJdbcType(property.getSqlType());
        }

        MappingPropertiesObject mappingPropertiesObject = PresetFieldManager
                .genMappingPropertiesObject(needAddColumnNames, needAddDataTypes, true);
        AddNotExistFieldAction addNotExistFieldAction = new AddNotExistFieldAction(context, dataSource, tenantId, accountId, entityMetadataContext.getTableName(), mappingPropertiesObject);
        addNotExistFieldAction.execute();

        // flush index
        FlushIndexAction flushIndexAction = new FlushIndexAction(context, dataSource, tenantId, accountId, entityName, new Date() ,true);
        flushIndexAction.execute();
    }

}
