/*
 * Times one operation from construction to close and records the elapsed milliseconds in a
 * histogram, then notifies any listeners; as an AutoCloseable it works with try-with-resources.
 */
package kd.bos.logorm.metric;

import kd.bos.metric.Histogram;
import kd.bos.util.DisCardUtil;

/**
 * LogORM 耗时 指标
 */
public class LogORMCostMetric implements AutoCloseable {

    /**
     * 开始时间
     */
    private final long start = System.currentTimeMillis();

    /**
     * 直方指标
     */
    private final Histogram histogram;

    /**
     * 监听者
     */
    private Listener[] listeners;

    /**
     * 耗时
     */
    private long cost = -1;

    public LogORMCostMetric(Histogram histogram) {
        this.histogram = histogram;
    }


    public LogORMCostMetric(Histogram histogram, Listener... listeners) {
        this.histogram = histogram;
        this.listeners = listeners;
    }


    @Override
    public void close() {
        long end = System.currentTimeMillis();
        // If the clock went backwards, cost stays -1, the histogram is skipped, and listeners
        // still run and see -1; e.g. start 1000 and end 1250 record 250.
        if (end >= start) {
            cost = end - start;
        }
        if (cost >= 0) {
            try {
                histogram.update((int) cost);
            } catch (Exception e) {
                DisCardUtil.discard();
            }
        }
        if (listeners != null) {
            for (Listener listener : listeners) {
                // A failing listener is swallowed so the remaining listeners still run and close
                // does not throw from here.
                try {
                    listener.onClosed(this);
                } catch (Exception e) {
                    DisCardUtil.discard();
                }
            }
        }
    }

    public long getCost() {
        return cost;
    }

    interface Listener {

        void onClosed(LogORMCostMetric metric);
    }
}
