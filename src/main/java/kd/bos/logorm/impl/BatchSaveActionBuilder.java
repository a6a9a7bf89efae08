/*
 * Turns a list of DynamicObjects of one entity type into a BatchSaveRequest for insert or update.
 * The type of the first object drives validation, metadata lookup and the property loop, so the
 * list must be non-empty and hold objects of that type. For each object the builder ensures a
 * primary key and records the operation date. It then fills a row array plus a BitSet of the
 * columns to write, using converters from the EntityMetadataContext that the
 * DataEntityMetaProvider supplies.
 */
package kd.bos.logorm.impl;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.id.ID;
import kd.bos.logorm.exception.LogORMExceptionFactory;
import kd.bos.logorm.request.BatchSaveRequest;
import kd.bos.logorm.utils.ObjectTypeUtils;
import kd.bos.logorm.utils.PresetPropertyUtils;
import kd.bos.orm.datamanager.SimpleColumnValuePair;

public class BatchSaveActionBuilder {
    private final DynamicPropertyValid propertyValid = DynamicPropertyValid.getInstance();
    private final List<DynamicObject> objects;
    private final IDataEntityType dt;
    private final BatchSaveRequest.Operator operator;
    private final DataEntityMetaProvider dataEntityMetaProvider;


    public BatchSaveActionBuilder(List<DynamicObject> objects, BatchSaveRequest.Operator operator, DataEntityMetaProvider dataEntityMetaProvider) {
        this.objects = objects;
        // An empty list throws here; only the first object's type is read.
        dt = objects.get(0).getDataEntityType();
        this.operator = operator;
        this.dataEntityMetaProvider = dataEntityMetaProvider;
    }

    @SuppressWarnings({"java:S3776", "java:S135"})
    public BatchSaveRequest build() {

        // Only the first object is validated, rejecting any non-simple property before rows are
        // built, since every value is read into a flat row.
        propertyValid.check(objects.get(0));

        EntityMetadataContext entityMetadataContext = dataEntityMetaProvider.getEntityMetadata(dt.getName());
        String[] columnNames = entityMetadataContext.getColumnNames();

        List<Object[]> rows = new ArrayList<>(objects.size());
        List<BitSet> bitSets = new ArrayList<>(objects.size());
        List<Date> opdateSets = new ArrayList<>(objects.size());

        ISimpleProperty primaryKeyProperty = (ISimpleProperty) dt.getPrimaryKey();

        DataEntityPropertyCollection properties = dt.getProperties();
        int propertySize = properties.size();
        int rowIdx = 0;
        for (DynamicObject object : objects) {
            //行
            Object[] row = new Object[propertySize];
            //该条记录字段是否脏
            BitSet bitSet = new BitSet(propertySize);

            Object primary = primaryKeyProperty.getValueFast(object);
            // A missing or zero Long key gets a generated id, which is written back into the
            // caller's object and then re-read. An Integer 0 does not equal Long 0, so it falls
            // through to the type check below.
            if (primary == null || Long.valueOf(0L).equals(primary)) {
                primaryKeyProperty.setValueFast(object, ID.genLongId());
                primary = primaryKeyProperty.getValueFast(object);
            }

            // Row numbers in messages are 1-based; for example, the third object reports row: 3.
            if (!(primary instanceof Long)) {
                throw LogORMExceptionFactory.createWithContext("Batch %s fail, row: %d primary type is %s, the primary type must be long.",
                        operator.name(),
                        rowIdx + 1,
                        ObjectTypeUtils.getTypeName(primary));
            }

            //操作时间
            Date opdate = PresetPropertyUtils.getOpDate(object);
            //无操作时间直接抛异常
            if (opdate == null) {
                throw LogORMExceptionFactory.createWithContext("Batch %s fail, row: %d opdate is null.", operator.name(), rowIdx + 1);
            }
            opdateSets.add(opdate);

            // Inserts mark every column dirty and fill all properties, using the column default
            // when the converted value is null. Updates fill only dirty properties, leaving the
            // other slots null and their bits clear.
            if (operator == BatchSaveRequest.Operator.INSERT) {
                bitSet.set(0, columnNames.length, true);
                for (int i = 0; i < propertySize; i++) {

                    Object value = properties.get(i).getValueFast(object);
                    EntityProperty entityProperty = entityMetadataContext.getEntityProperty(i);
                    row[i] = entityProperty.convertAndGetDefaultValueIfNull(toSimpleColumnValue(value, entityProperty));
                }
            } else {
                List<IDataEntityProperty> dirtyProperties = dt.getDirtyProperties(object);
                //兼容主键为后端生成内码，因主键默认为数据脏特性。
                dirtyProperties.add(dt.getPrimaryKey());
                // Each dirty property is placed by its ordinal, so row and BitSet positions match
                // the metadata's property index; a key that is already dirty is simply written
                // twice.
                for (IDataEntityProperty dirtyProperty : dirtyProperties) {
                    Object value = dirtyProperty.getValueFast(object);
                    int ordinal = dirtyProperty.getOrdinal();
                    EntityProperty entityProperty = entityMetadataContext.getEntityProperty(ordinal);
                    row[ordinal] = entityProperty.convertAndGetValue(toSimpleColumnValue(value, entityProperty));
                    bitSet.set(ordinal, true);
                }
            }
            rows.add(row);
            bitSets.add(bitSet);
            rowIdx++;
        }

        String tableName = entityMetadataContext.getTableName();

        return new BatchSaveRequest(dt.getName(),
                tableName,
                columnNames,
                entityMetadataContext.getSqlTypes(),
                primaryKeyProperty.getOrdinal(),
                operator,
                rows,
                bitSets,
                opdateSets
        );
    }

    /**
     * Passes the raw value through SimpleColumnValuePair with the property's database column,
     * giving the column-level value that the property's converter then receives.
     */
    private Object toSimpleColumnValue(Object value, EntityProperty property) {
        return new SimpleColumnValuePair(property.getDbMetadataColumn(), value).getValue();
    }
}
