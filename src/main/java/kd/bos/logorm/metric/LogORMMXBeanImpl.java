/*
 * Publishes a metric service's histograms and slow-query list through the platform MBean server.
 * Each getter reads a fresh snapshot from the service at call time.
 */
package kd.bos.logorm.metric;

import java.lang.management.ManagementFactory;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metric.Snapshot;

/**
 * LogORMMXBean 实现
 */
public class LogORMMXBeanImpl implements LogORMMXBean {


    private static final Log log = LogFactory.getLog(LogORMMXBeanImpl.class);


    /**
     * metricService
     */
    private final LogORMMetricServiceImpl metricService;

    public LogORMMXBeanImpl(LogORMMetricServiceImpl metricService) {
        this.metricService = metricService;
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
            // The object name is fixed, so a second instance fails to register; the failure is
            // only logged, and the object still works as a plain view.
            mbs.registerMBean(this, new ObjectName("kd.bos.logorm:name=logorm"));
        } catch (Exception e) {
            log.warn("register LogORMMXBeanImpl MXBean error,msg:{}.", e.getMessage(), e);
        }
    }

    public Snapshot getQueryCost() {
        return metricService.getQueryHistogram().getSnapshot();
    }

    public Snapshot getInsertCost() {
        return metricService.getInsertHistogram().getSnapshot();
    }

    public Snapshot getUpdateCost() {
        return metricService.getUpdateHistogram().getSnapshot();
    }

    public Snapshot getDeleteCost() {
        return metricService.getDeleteHistogram().getSnapshot();
    }

    /**
     * Returns the service's top list, which holds at most ten entries because the service builds
     * its list with a top of 10.
     */
    public List<QuerySlowSnapshot> getQuerySlowTop10() {
        return metricService.getSlowQueryTop10();
    }
}
