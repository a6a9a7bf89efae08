/*
 * Resolves entity metadata for the log ORM and caches it per instance by entity name.
 * getDynamicObjectType loads the DynamicObjectType through an ORMEntityInvoker and builds its
 * DataEntityTypeMap once, storing both as a pair. getEntityMetadata builds an
 * EntityMetadataContext once through a pluggable function, by default initEntityMetadata, which
 * reads that pair. The context pairs each ORM property with its database column, value converter,
 * default value and SQL type, and carries the lower-cased table name.
 */
package kd.bos.logorm.impl;

import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.dataentity.IFunction;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.database.DataEntityTypeMap;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataColumnCollection;
import kd.bos.dataentity.metadata.database.DbMetadataDatabase;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.logorm.exception.LogORMExceptionFactory;
import kd.bos.orm.dataentity.CRUDHelper;
import kd.bos.orm.impl.ORMEntityInvoker;
import kd.bos.xdb.util.Pair;

class DataEntityMetaProviderImpl implements DataEntityMetaProvider {
    private final ORMEntityInvoker ormEntityInvoker;
    private final Map<String, Pair<DynamicObjectType, DataEntityTypeMap>> typeCache = new HashMap<>();
    private final Map<String, EntityMetadataContext> entityMetadataMap = new HashMap<>();
    private final Function<String, EntityMetadataContext> entityMetadataProvider;

    public DataEntityMetaProviderImpl() {
        // Loads the invoker implementation by class name and wraps any reflection failure in
        // LogORMException, so that class must be on the classpath.
        entityMetadataProvider = this::initEntityMetadata;
        try {
            ormEntityInvoker = (ORMEntityInvoker) Class.forName("kd.bos.entity.query.ORMEntityInvokerImpl").newInstance();
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            throw LogORMExceptionFactory.create(e, "ORMEntityInvoker init fail,detail message: %s", e.getMessage());
        }
    }

    /**
     * Lets callers supply the invoker and the metadata function; the function then replaces
     * initEntityMetadata for getEntityMetadata.
     */
    public DataEntityMetaProviderImpl(ORMEntityInvoker ormEntityInvoker, Function<String, EntityMetadataContext> entityMetadataProvider) {
        this.ormEntityInvoker = ormEntityInvoker;
        this.entityMetadataProvider = entityMetadataProvider;
    }

    @Override
    public DynamicObjectType getDynamicObjectType(String entityName) {
        Pair<DynamicObjectType, DataEntityTypeMap> metaPair = getDynamicObjectMetaPair(entityName);
        return metaPair.getKey();
    }

    private Pair<DynamicObjectType, DataEntityTypeMap> getDynamicObjectMetaPair(String entityName) {
        Pair<DynamicObjectType, DataEntityTypeMap> metaPair = typeCache.get(entityName);
        if (metaPair != null) {
            return metaPair;
        }
        // Unknown entities are reported with request context and are not cached, so a later call
        // asks the invoker again.
        DynamicObjectType dot = ormEntityInvoker.getDataEntityType(entityName);
        if (dot == null) {
            throw LogORMExceptionFactory.createWithContext("Entity name: %s doesn't exist.", entityName);
        }
        // The database reference is only a holder passed to Build; it is not kept.
        RefObject<DbMetadataDatabase> tempRefDb = new RefObject<>(null);

        DataEntityTypeMap detm = DataEntityTypeMap.Build(dot, tempRefDb);

        metaPair = new Pair<>(dot, detm);

        typeCache.put(entityName, metaPair);

        return metaPair;
    }

    @Override
    public EntityMetadataContext getEntityMetadata(String entityName) {
        EntityMetadataContext metadata = entityMetadataMap.get(entityName);
        // A missing entry is built once and stored; later calls for the same name return the same
        // context object.
        if (metadata == null) {
            metadata = entityMetadataProvider.apply(entityName);
            entityMetadataMap.put(entityName, metadata);
        }
        return metadata;
    }

    private EntityMetadataContext initEntityMetadata(String entityName) {
        Pair<DynamicObjectType, DataEntityTypeMap> metaPair = getDynamicObjectMetaPair(entityName);
        DataEntityPropertyCollection ormDataEntityPropertyCollection = metaPair.getKey().getProperties();
        DbMetadataColumnCollection dbColumns = metaPair.getValue().getDbTable().getColumns();
        EntityProperty[] properties;

        //大文本属性对应的 _tag 属性名，这些列按 NCLOB 类型处理
        Set<String> largeTextPropertyContain = new HashSet<>(8);
        for (IDataEntityProperty property : ormDataEntityPropertyCollection) {
            try {
                // The class is looked up by name for each property; a lookup failure becomes a
                // LogORMException carrying the request context.
                if (Class.forName("kd.bos.entity.property.LargeTextProp").isInstance(property)) {
                    // Example: a large text property named Remark adds remark_tag to the set.
                    largeTextPropertyContain.add(property.getName().toLowerCase() + "_tag");
                }
            } catch (Exception e) {
                throw LogORMExceptionFactory.createWithContext(e.getMessage(), e);
            }
        }

        properties = new EntityProperty[ormDataEntityPropertyCollection.size()];
        for (int i = 0; i < ormDataEntityPropertyCollection.size(); i++) {
            IDataEntityProperty property = ormDataEntityPropertyCollection.get(i);
            DbMetadataColumn column = dbColumns.getItem(property.getAlias());
            // The converter may be null, in which case defaults are returned unconverted.
            IFunction<Object, Object> convert = CRUDHelper.getConverterByColumn(column);
            //获取默认值，主要用于数据库默认值等
            Supplier<Object> defaultValueGetter = null;
            // The supplier stays null when the column has no default; otherwise it reads and, if a
            // converter exists, converts the default on every call.
            if (column.getDefaultValue() != null) {
                if (convert == null) {
                    defaultValueGetter = column::getDefaultValue;
                } else {
                    defaultValueGetter = () -> convert.apply(column.getDefaultValue());
                }
            }

            int dbType = column.getDbType();
            String propertyName = property.getName();
            // Continuing the example, a property named remark_tag gets Types.NCLOB instead of its
            // column's type; other _tag properties keep the column type.
            if (propertyName.endsWith("_tag")) {
                if (largeTextPropertyContain.contains(propertyName.toLowerCase())) {
                    dbType = Types.NCLOB;
                }
            }
            properties[i] = new EntityProperty(
                    propertyName,
                    property.getAlias(),
                    dbType,
                    property.getOrdinal(),
                    convert,
                    defaultValueGetter,
                    column
            );
        }

        //实体表名称
        String tableName = metaPair.getKey().getAlias();
        // A null or empty name is rejected here; the name is lower-cased afterwards.
        if (tableName == null || "".equals(tableName)) {
            throw LogORMExceptionFactory.createWithContext("Entity '%s' table name can not be null or empty.", entityName);
        }
        tableName = tableName.toLowerCase();

        return new EntityMetadataContext(entityName, tableName, properties);
    }
}
