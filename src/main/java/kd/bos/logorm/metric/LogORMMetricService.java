/*
 * Entry point for timing LogORM operations; getInstance hands out the single instance built when
 * the implementation class is loaded.
 */
package kd.bos.logorm.metric;

import java.util.List;

/**
 * LogORMMetricService
 */
public interface LogORMMetricService {

    static LogORMMetricService getInstance() {
        return LogORMMetricServiceImpl.getINSTANCE();
    }

    LogORMCostMetric queryMetric(String entityName);

    LogORMCostMetric insertMetric();

    LogORMCostMetric updateMetric();

    LogORMCostMetric deleteMetric();

    List<QuerySlowSnapshot> getSlowQueryTop10();
}
