/*
 * Base class that turns the public log ORM calls into calls on abstract storage hooks, adding
 * preset fields, cost metrics and error wrapping around each one. Write calls (insert, update,
 * delete, save) run their hook inside executeWrapper with transaction handles opened. Read calls
 * (query, queryDataSet, count) run their hook directly. insert, update, delete, query and
 * queryDataSet also hold a LogORMCostMetric from LogORMMetricService for the whole call, while
 * count and save record none. Subclasses implement only the methods ending in 0; save0 fails
 * unless a subclass overrides it.
 */
package kd.bos.logorm.impl;

import java.util.List;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logorm.InnerLogORM;
import kd.bos.logorm.LogORM;
import kd.bos.logorm.exception.LogORMExceptionFactory;
import kd.bos.logorm.exception.LogORMWarnException;
import kd.bos.logorm.metric.LogORMCostMetric;
import kd.bos.logorm.metric.LogORMMetricService;
import kd.bos.logorm.utils.PresetPropertyUtils;
import kd.bos.orm.query.QFilter;

/**
 * 日志ORM标准接口实现, 一些通用校验, 统计能力在这里实现
 *
 */
public abstract class LogORMStandardImpl implements LogORM, InnerLogORM {

    /**
     * 插入操作
     *
     * @param dynamicObjects
     * @return
     */
    protected abstract long[] insert0(List<DynamicObject> dynamicObjects);

    /**
     * 更新操作
     *
     * @param dynamicObjects
     * @return
     */
    protected abstract int update0(List<DynamicObject> dynamicObjects);

    /**
     * 删除操作
     *
     * @param entityName
     * @param filters
     * @return 返回删除的行数
     */
    protected abstract int delete0(String entityName, QFilter[] filters);

    /**
     * 查询结果, 直接返回DynamicObjectCollection
     *
     * @param entityName
     * @param selectFields
     * @param filters
     * @param limit
     * @param offset
     * @return
     */
    protected abstract DynamicObjectCollection query0(String entityName, String selectFields, QFilter[] filters,
                                                      int limit, int offset);

    /**
     * Same contract as query0 but returns a DataSet; like query0 it takes limit before offset.
     */
    protected abstract DataSet queryDataSet0(String entityName, String selectFields, QFilter[] filters, int limit, int offset);

    /**
     * 查询总数
     *
     * @param entityName
     * @param filters
     * @return
     */
    protected abstract int count0(String entityName, QFilter[] filters);

    /**
     * Default for storages without save support: the exception thrown here reaches the caller of
     * save wrapped in a KDException by executeWrapper.
     */
    protected long[] save0(List<DynamicObject> dynamicObjects) {
        throw LogORMExceptionFactory.createWithContext("ApiNotSupported: this interface only supported elastic storage.");
    }

    @Override
    public long[] insert(List<DynamicObject> dynamicObjects) {
        // The metric is closed by try-with-resources after executeWrapper returns or throws, so
        // the measured span includes transaction handling and error wrapping.
        try (LogORMCostMetric ignore =
                     LogORMMetricService.getInstance().insertMetric()) {
            return executeWrapper(() -> {
                // 处理主键及系统字段
                PresetPropertyUtils.setPKIfNoExist(dynamicObjects);
                // Runs after the key is set and inside the wrapper, so a failure in either preset
                // step is wrapped and no insert0 call is made.
                PresetPropertyUtils.setOpDateIfNotExist(dynamicObjects);
                return insert0(dynamicObjects);
            }, true);
        }
    }

    /**
     * 根据主键更新
     *
     * @param dynamicObjects
     * @return
     */
    @Override
    public int update(List<DynamicObject> dynamicObjects) {
        // Unlike insert, update needs an existing key: checkPK runs before the op date is filled
        // and before update0.
        try (LogORMCostMetric ignore =
                     LogORMMetricService.getInstance().updateMetric()) {
            return executeWrapper(() -> {
                // 校验主键
                PresetPropertyUtils.checkPK(dynamicObjects);
                PresetPropertyUtils.setOpDateIfNotExist(dynamicObjects);
                return update0(dynamicObjects);
            }, true);
        }
    }

    /**
     * 根据条件删除
     *
     * @param entityName
     * @param filters
     * @return 返回删除的行数
     */
    @Override
    public int delete(String entityName, QFilter[] filters) {
        try (LogORMCostMetric ignore =
                     LogORMMetricService.getInstance().deleteMetric()) {
            // Delete gets no preset-field handling; the filters go to delete0 unchanged, inside
            // the same transaction handles as the other writes.
            return executeWrapper(() -> delete0(entityName, filters), true);
        }
    }

    @Override
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, int offset,
                                         int limit) {
        try (LogORMCostMetric ignore =
                     LogORMMetricService.getInstance().queryMetric(entityName)) {
            // The public signature takes offset before limit, but query0 takes limit before
            // offset; this swap is intended and must be kept if either signature changes.
            return executeWrapper(() -> query0(entityName, selectFields, filters, limit, offset), false);
        }
    }

    @Override
    public DataSet queryDataSet(String entityName, String selectFields, QFilter[] filters, int offset, int limit) {
        try (LogORMCostMetric ignore =
                     LogORMMetricService.getInstance().queryMetric(entityName)) {
            // Same argument swap as in query: offset and limit are passed to queryDataSet0 in its
            // order, limit then offset.
            return executeWrapper(() -> queryDataSet0(entityName, selectFields, filters, limit, offset), false);
        }
    }

    @Override
    public int count(String entityName, QFilter[] filters) {
        // count records no cost metric and opens no transaction handles, but its errors are still
        // wrapped as KDException.
        return executeWrapper(() -> count0(entityName, filters), false);
    }

    /**
     * Runs the supplier and maps every Exception it throws to a KDException whose message is the
     * original message. LogORMWarnException is caught first so it keeps the separate logormWarn
     * code. Any other exception gets the logorm code. Errors are not caught.
     */
    private <T> T executeWrapper(Supplier<T> wrapper, boolean requiresNewTX) {
        try {
            if (requiresNewTX) {
                // For writes, a TX.requiresNew handle is opened and then a TX.notSupported handle
                // inside it. Try-with-resources closes them in reverse order, inner first, whether
                // the supplier returns or throws.
                try (TXHandle tx = TX.requiresNew("logorm")) {
                    try (TXHandle tx1 = TX.notSupported("logorm")) {
                        return wrapper.get();
                    }
                }
            } else {
                // Reads call the supplier with no transaction handles.
                return wrapper.get();
            }
        } catch (LogORMWarnException ex) {
            throw new KDException(BosErrorCode.logormWarn, ex.getMessage(), ex);
        } catch (Exception ex) {
            throw new KDException(BosErrorCode.logorm, ex.getMessage(), ex);
        }
    }

    @Override
    public long[] save(List<DynamicObject> dynamicObjects) {
        // Same preset-field steps as insert, key first and then op date, but with no metric around
        // the call.
        return executeWrapper(() -> {
            // 处理主键及系统字段
            PresetPropertyUtils.setPKIfNoExist(dynamicObjects);
            PresetPropertyUtils.setOpDateIfNotExist(dynamicObjects);
            return save0(dynamicObjects);
        }, true);
    }
}
