/*
 * Owns four cost histograms, one per operation kind, and a list of traced queries. Each *Metric
 * method returns a new LogORMCostMetric that the caller must close to record its elapsed time. The
 * shared INSTANCE is created in the static initializer, which also registers the management bean.
 * Any further instance built with the public constructor gets its own histograms, and its bean
 * registration fails and is only logged.
 */
package kd.bos.logorm.metric;

import com.codahale.metrics.ExponentiallyDecayingReservoir;

import java.util.List;

import kd.bos.logorm.config.LogORMConfig;
import kd.bos.metric.Histogram;
import kd.bos.util.DisCardUtil;

/**
 * LogORM 指标
 */
public class LogORMMetricServiceImpl implements LogORMMetricService {

    /**
     * 查询耗时
     */
    private final Histogram queryHistogram;

    /**
     * 插入耗时
     */
    private final Histogram insertHistogram;

    /**
     * 更新耗时
     */
    private final Histogram updateHistogram;

    /**
     * 删除耗时
     */
    private final Histogram deleteHistogram;

    /**
     * 查询慢快照
     */
    private final FixedLengthSortList<QuerySlowSnapshot> slowQuery;

    /**
     * 单例支持
     */
    private static final LogORMMetricServiceImpl INSTANCE;

    public static LogORMMetricServiceImpl getINSTANCE() {
        return INSTANCE;
    }

    static {
        INSTANCE = new LogORMMetricServiceImpl();
    }

    public LogORMMetricServiceImpl() {
        // Exponentially decaying reservoirs weight recent samples more heavily, so snapshots
        // mostly reflect recent calls.
        queryHistogram = new Histogram(new com.codahale.metrics.Histogram(new ExponentiallyDecayingReservoir()));
        insertHistogram = new Histogram(new com.codahale.metrics.Histogram(new ExponentiallyDecayingReservoir()));
        updateHistogram = new Histogram(new com.codahale.metrics.Histogram(new ExponentiallyDecayingReservoir()));
        deleteHistogram = new Histogram(new com.codahale.metrics.Histogram(new ExponentiallyDecayingReservoir()));
        // Keeps the 10 costliest queries; the backing list is re-sorted and trimmed to 10 once it
        // reaches 1000 entries.
        slowQuery = new FixedLengthSortList<>(10, 1000);
        try {
            new LogORMMXBeanImpl(this);
        } catch (Exception e) {
            DisCardUtil.discard();
        }
    }


    /**
     * 查询
     *
     * @param entityName 实体名
     * @return LogORMCostMetric
     */
    public LogORMCostMetric queryMetric(String entityName) {
        // The config flag is read on every call, so toggling it affects later queries without a
        // restart.
        if (!LogORMConfig.isTraceSlowQueryStack()) {
            return new LogORMCostMetric(queryHistogram);
        }
        return new LogORMCostMetric(queryHistogram, metric -> {
            // The exception is created inside the listener, which runs from close, so its stack
            // records the caller of close. Every traced query is kept until trimming, not only
            // slow ones.
            Exception e = new RuntimeException("LogORM-Slow-Stack: " + entityName + " query cost:" + metric.getCost() + "ms.");
            this.slowQuery.add(new QuerySlowSnapshot(entityName, e, metric.getCost()));
        });
    }

    /**
     * 插入
     *
     * @return LogORMCostMetric
     */
    public LogORMCostMetric insertMetric() {
        return new LogORMCostMetric(insertHistogram);
    }

    /**
     * 更新
     *
     * @return LogORMCostMetric
     */
    public LogORMCostMetric updateMetric() {
        return new LogORMCostMetric(updateHistogram);
    }

    /**
     * 删除
     *
     * @return LogORMCostMetric
     */
    public LogORMCostMetric deleteMetric() {
        return new LogORMCostMetric(deleteHistogram);
    }

    /**
     * 获取查询慢top10快照
     *
     * @return List
     */
    @Override
    public List<QuerySlowSnapshot> getSlowQueryTop10() {
        return slowQuery.getTop();
    }

    public Histogram getQueryHistogram() {
        return queryHistogram;
    }

    public Histogram getInsertHistogram() {
        return insertHistogram;
    }

    public Histogram getUpdateHistogram() {
        return updateHistogram;
    }

    public Histogram getDeleteHistogram() {
        return deleteHistogram;
    }


}
