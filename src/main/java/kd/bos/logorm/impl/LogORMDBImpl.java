/*
 * Runs log entity operations through the relational ORM. Inserts, updates, deletes, counts and
 * queries are handed to ORM, and each delete or query filter first passes QFilterValid. Queries
 * sort by the preset sort property in descending order. query0 rebuilds the dataset into dynamic
 * objects, using the select list parsed by QueryActionBuilder.
 */
package kd.bos.logorm.impl;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logorm.request.QueryRequest;
import kd.bos.logorm.utils.PresetPropertyUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class LogORMDBImpl extends LogORMStandardImpl {
    private final DataEntityMetaProvider dataEntityMetaProvider = DataEntityMetaProvider.create();

    @Override
    public long[] insert0(List<DynamicObject> objects) {
        List<Object> r = ORM.create().insert(objects);
        long[] ids = new long[r.size()];
        for (int i = 0; i < r.size(); i++) {
            // Each returned key is cast to Long, and the ids keep the order in which the ORM
            // returned them.
            ids[i] = (Long) r.get(i);
        }
        return ids;
    }

    @Override
    public int update0(List<DynamicObject> objects) {
        return ORM.create().update(objects);
    }

    @Override
    public int delete0(String entityName, QFilter[] where) {
        // A null or empty filter array skips validation and goes straight to the ORM.
        if (where != null && where.length > 0) {
            for (QFilter filter : where) {
                QFilterValid.getINSTANCE().check(filter);
            }
        }
        return ORM.create().delete(entityName, where);
    }

    @Override
    public DynamicObjectCollection query0(String entityName, String selectFields, QFilter[] filters, int limit, int offset) {
        if (filters != null && filters.length > 0) {
            for (QFilter filter : filters) {
                QFilterValid.getINSTANCE().check(filter);
            }
        }
        // This ORM call takes the offset before the limit, the reverse of this method's own
        // parameters.
        DataSet ds = ORM.create().queryDataSet("LogORM", entityName,
                selectFields, filters, PresetPropertyUtils.getSortPropertyName() + " DESC", offset, limit, null);
        // The request is built only for its parsed select fields; the rows themselves come from
        // ds.
        QueryRequest action = new QueryActionBuilder(dataEntityMetaProvider, entityName, selectFields, filters, limit, offset, false, null).build();
        return new DynamicObjectCollectionBuilder(entityName, dataEntityMetaProvider, action.getSelect(), ds).build();
    }

    @Override
    public DataSet queryDataSet0(String entityName, String selectFields, QFilter[] filters, int limit, int offset) {
        if (filters != null && filters.length > 0) {
            for (QFilter filter : filters) {
                QFilterValid.getINSTANCE().check(filter);
            }
        }
        return ORM.create().queryDataSet("LogORM", entityName,
                selectFields, filters, PresetPropertyUtils.getSortPropertyName() + " DESC", offset, limit, null);
    }

    @Override
    public int count0(String entityName, QFilter[] filters) {
        return ORM.create().count("LogORM", entityName, filters);
    }
}
