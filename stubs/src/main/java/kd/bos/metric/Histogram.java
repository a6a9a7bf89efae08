package kd.bos.metric;

/**
 * Stand-in for the host platform's histogram, over a Dropwizard histogram.
 */
public class Histogram {
    private final com.codahale.metrics.Histogram histogram;

    public Histogram(com.codahale.metrics.Histogram histogram) {
        this.histogram = histogram;
    }

    public void update(int value) {
        histogram.update(value);
    }

    public Snapshot getSnapshot() {
        return new Snapshot(histogram.getSnapshot());
    }
}
