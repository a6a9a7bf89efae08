/*
 * Converts a query DataSet into a DynamicObjectCollection of the entity's type. Select item i is
 * paired with dataset column i. Items naming an entity property reuse that property; others become
 * new simple properties, typed from the column and registered on a cloned type. Each row then
 * fills one new DynamicObject, which is marked clean, and the DataSet is closed when reading ends.
 */
package kd.bos.logorm.impl;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.logorm.exception.LogORMExceptionFactory;
import kd.bos.logorm.request.QueryRequest;

public class DynamicObjectCollectionBuilder {
    private final String entityName;
    private final DataEntityMetaProvider dataEntityMetaProvider;
    private final QueryRequest.SelectItem[] select;
    private final DataSet ds;

    public DynamicObjectCollectionBuilder(String entityName, DataEntityMetaProvider dataEntityMetaProvider, QueryRequest.SelectItem[] select, DataSet ds) {
        this.entityName = entityName;
        this.dataEntityMetaProvider = dataEntityMetaProvider;
        this.select = select;
        this.ds = ds;
    }

    public DynamicObjectCollection build() {
        //query的各个属性
        IDataEntityProperty[] queryProperty = new IDataEntityProperty[select.length];
        IDataEntityType dt = dataEntityMetaProvider.getDynamicObjectType(entityName);
        DataEntityPropertyCollection dtProperties = dt.getProperties();

        DynamicObjectType cloneDt;

        try {
            // The clone keeps the registrations below off the provider's type, which
            // DataEntityMetaProviderImpl caches and returns to every caller.
            cloneDt = (DynamicObjectType) dt.clone();
        } catch (CloneNotSupportedException e) {
            throw LogORMExceptionFactory.createWithContext(e, "Build DynamicObjectCollection fail, clone %s error.", dt);
        }
        DynamicObjectCollection collection = new DynamicObjectCollection(cloneDt, null);

        RowMeta rowMeta = ds.getRowMeta();
        //查询列数和列动态数据类型
        DynamicSimpleProperty dynamicSimpleProperty;
        DataType dataType;
        for (int i = 0; i < queryProperty.length; i++) {
            QueryRequest.SelectItem p = select[i];
            IDataEntityProperty iDataEntityProperty = dtProperties.get(p.getPropertyName());
            if (iDataEntityProperty != null) {
                queryProperty[i] = iDataEntityProperty;
            } else {
                // The Java type comes from the dataset column at the same index, so the select
                // order must match the dataset's column order.
                dataType = rowMeta.getFieldDataType(i);
                dynamicSimpleProperty = new DynamicSimpleProperty(p.getPropertyName(), dataType.getJavaType(), null);
                queryProperty[i] = dynamicSimpleProperty;
                //把查询新增的动态属性注册到对象中去
                cloneDt.registerSimpleProperty(dynamicSimpleProperty);
            }
        }

        // Try-with-resources closes the DataSet even if filling fails, so it cannot be read again
        // after build.
        try (DataSet dataSet = ds) {
            DynamicObject dynamicObject;
            while (dataSet.hasNext()) {
                dynamicObject = new DynamicObject(cloneDt);
                dynamicObject.beginInit();
                Row row = dataSet.next();
                for (int i = 0; i < queryProperty.length; i++) {
                    queryProperty[i].setValueFast(dynamicObject, row.get(i));
                }
                // Loaded objects are marked not dirty, so values set while loading do not count as
                // changes, such as the dirty properties an update save writes.
                dynamicObject.getDataEntityState().setDirty(false);
                dynamicObject.endInit();
                collection.add(dynamicObject);
            }
        }
        return collection;
    }
}
