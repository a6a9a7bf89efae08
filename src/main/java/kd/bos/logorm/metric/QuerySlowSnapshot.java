/*
 * Records one traced query's entity, cost and a captured exception whose stack trace can be
 * rendered as text; snapshots are ordered by cost.
 */
package kd.bos.logorm.metric;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 查询慢快照
 */
public class QuerySlowSnapshot implements Comparable<QuerySlowSnapshot> {

    /**
     * 实体名
     */
    private final String entityName;

    /**
     * 异常堆栈
     */
    private final Exception stack;

    /**
     * 耗时
     */
    private final long cost;

    public QuerySlowSnapshot(String entityName, Exception stack, long cost) {
        this.entityName = entityName;
        this.stack = stack;
        this.cost = cost;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getStack() {
        StringWriter writer = new StringWriter();
        stack.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public long getCost() {
        return cost;
    }

    @Override
    public int compareTo(QuerySlowSnapshot o) {
        // Orders ascending by cost, so the descending sort in FixedLengthSortList puts the
        // costliest query first; e.g. 300 against 120 gives 180, a positive result.
        return (int) (this.cost - o.cost);
    }

    @Override
    public String toString() {
        // Without a stack, the summary line is used instead.
        if (stack != null) {
            return getStack();
        }
        return "LogORM-Slow-Query-Trace: " + entityName + " cost:" + cost + "ms.";
    }
}
