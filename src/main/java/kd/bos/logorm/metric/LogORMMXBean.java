/*
 * Read-only management view of the per-operation cost distributions and the slowest recorded
 * queries.
 */
package kd.bos.logorm.metric;

import java.util.List;

import kd.bos.metric.Snapshot;

/**
 * LogORMMXBean
 */
public interface LogORMMXBean {


    Snapshot getQueryCost();

    Snapshot getInsertCost();

    Snapshot getUpdateCost();

    Snapshot getDeleteCost();

    List<QuerySlowSnapshot> getQuerySlowTop10();
}
