package kd.bos.metric;

/**
 * Stand-in for the host platform's metric snapshot: plain getters over a Dropwizard snapshot, so
 * that an MXBean can show them.
 */
public class Snapshot {
    private final com.codahale.metrics.Snapshot snapshot;

    public Snapshot(com.codahale.metrics.Snapshot snapshot) {
        this.snapshot = snapshot;
    }

    public long getMin() {
        return snapshot.getMin();
    }

    public long getMax() {
        return snapshot.getMax();
    }

    public double getMean() {
        return snapshot.getMean();
    }

    public double getMedian() {
        return snapshot.getMedian();
    }

    public double get75thPercentile() {
        return snapshot.get75thPercentile();
    }

    public double get95thPercentile() {
        return snapshot.get95thPercentile();
    }

    public double get99thPercentile() {
        return snapshot.get99thPercentile();
    }

    public int getSize() {
        return snapshot.size();
    }
}
