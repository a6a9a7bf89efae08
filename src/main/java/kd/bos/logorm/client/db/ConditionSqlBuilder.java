/*
 * Turns a set of QFilter conditions into a SQL WHERE fragment with '?' placeholders and a
 * parameter list in the same order. The constructor keeps the first filter as root and and-joins
 * the rest onto it. init() walks root once, appending each visited condition's fragment from
 * genSql and its bound values, with AND between fragments. The result is built on the first
 * getSql() or getParams() call and then reused, so both calls agree whichever runs first.
 */
package kd.bos.logorm.client.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.logorm.exception.LogORMExceptionFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.orm.query.QParameter;

public class ConditionSqlBuilder
{
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();
    private final QFilter root;

    private final AtomicBoolean hasInit = new AtomicBoolean(false);

    /**
     * An empty array fails at where[0]. Only root is kept, so filters after the first take part in
     * init() only as far as and() links them into it.
     */
    public ConditionSqlBuilder(QFilter[] where)
    {
        root = where[0];
        QFilter qFilter = where[0];
        if(where.length > 1){
            for(int i=1; i<where.length; i++){
                qFilter = qFilter.and(where[i]);
            }
        }
    }

    public void init()
    {
        AtomicBoolean first = new AtomicBoolean(true);
        // The compare-and-set lets the walk run at most once per builder, so repeated
        // getSql()/getParams() calls don't append the fragment and parameters twice.
        if (hasInit.compareAndSet(false, true)) {
            root.trans(qFilter -> {
                if (!first.get()) {
                    sql.append(" AND ");
                }
                sql.append(genSql(qFilter));
                // The parameters added must mirror the placeholders genSql wrote. IN/NOT IN add
                // one value per '?', and none when no IN parameter is built and genSql wrote a
                // constant. IS NULL/IS NOT NULL add nothing, and every other operator adds its
                // single value.
                if (qFilter.getCP().equalsIgnoreCase("in") || qFilter.getCP().equalsIgnoreCase("not in")) {
                    QParameter inQP = QFilterUtil.getInQParameter(qFilter.getValue(), false);
                    if (inQP != null) {
                        // One parameter per value, matching the one "?" per value that genSql
                        // emits.
                        params.addAll(Arrays.asList(inQP.getParameters()));
                    }
                } else if (!qFilter.getCP().equalsIgnoreCase("is null") && !qFilter.getCP().equalsIgnoreCase("is not null")) {
                    params.add(qFilter.getValue());
                }
                first.set(false);
                return qFilter;
            });
        }
    }

    private String genSql(QFilter qFilter)
    {
        if (qFilter.isExpressValue()) {
            throw LogORMExceptionFactory.createWithContext("Not supported qfilter express value:%s .", qFilter
                .toString());
        }
        switch (qFilter.getCP().toLowerCase()) {
            case "=":
            case ">":
            case "<":
            case ">=":
            case "<=":
            case "!=":
            case "<>":
            case "like":
            case "not like":
                return qFilter.getProperty() + ' ' + qFilter.getCP() + " ?";
            case "is null":
                return qFilter.getProperty() + " is null";
            case "is not null":
                return qFilter.getProperty() + " is not null";
            case "in":
            case "not in":
                QParameter inQP = QFilterUtil.getInQParameter(qFilter.getValue(), false);
                if (inQP == null) {
                    // With no IN parameter there is nothing to compare, so IN becomes the
                    // always-false 1 != 1 and NOT IN the always-true 1 = 1, with no placeholder.
                    return "in".equalsIgnoreCase(qFilter.getCP()) ? "1 != 1" : "1 = 1";
                }
                // A one-value list is written as = or != with a single '?', so status in [5] gives
                // "status = ?", while three values give "status in(?,?,?)".
                if (inQP.getParameters().length == 1) {
                    return qFilter.getProperty() + ' ' + (qFilter.getCP().equalsIgnoreCase("in") ? "=" : "!=") + " ?";
                }
                StringBuilder sb = new StringBuilder();
                sb.append(qFilter.getProperty()).append(' ').append(qFilter.getCP()).append("(");
                List<String> p = new ArrayList<>(inQP.getParameters().length);
                for (int i = 0; i < inQP.getParameters().length; i++) {
                    p.add("?");
                }
                sb.append(String.join(",", p));
                sb.append(")");
                return sb.toString();
            default:
                throw LogORMExceptionFactory.createWithContext("Unsupported qcp: %s .", qFilter.getCP());
        }
    }

    public String getSql()
    {
        init();
        return sql.toString();
    }

    public List<Object> getParams()
    {
        init();
        // Returns the builder's own list, not a copy.
        return params;
    }
}
