/*
 * Turns one QFilter and its nested filters into a condition string plus an ordered parameter list.
 * In database mode each value becomes a ? placeholder; otherwise the value is written into the
 * text through the codec for its type, using the given calendar. The text is built once, lazily,
 * on the first getSql or getParams call. It walks the filter tree depth first, writing a filter's
 * own clause and then each nest's operator and clause, with parentheses inserted so OR groups keep
 * their meaning. Parameters are collected in both modes, in the same order as the placeholders.
 */
package kd.bos.logorm.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import kd.bos.logorm.codec.CodecFactory;
import kd.bos.logorm.exception.LogORMExceptionFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.orm.query.QParameter;

public class ConditionSqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();
    /**
     * Guards init so the tree is walked only once, even if getSql and getParams race; a second
     * walk would append duplicate text and parameters.
     */
    private final AtomicBoolean hasInit = new AtomicBoolean(false);
    private final QFilter qFilter;
    private final boolean isDb;
    private final Calendar calendar;

    public ConditionSqlBuilder(QFilter qFilter, boolean isDb, Calendar calendar) {
        this.qFilter = qFilter;
        this.isDb = isDb;
        this.calendar = calendar;
    }

    public void init() {
        if (hasInit.compareAndSet(false, true)) {
            filter2String(qFilter);
        }
    }

    private void filter2String(QFilter qFilter) {
        // Parentheses for this filter's groups open where its own text starts, not at the start of
        // the whole condition.
        int start = sql.length();
        appendSql(qFilter);
        appendParam(qFilter);
        List<QFilter.QFilterNest> nests = qFilter.getNests(false);
        if (!nests.isEmpty()) {
            resolveNests(start, nests, nest -> {
                sql.append(' ').append(nest.getOp()).append(' ');
                filter2String(nest.getFilter());
                return null;
            });
        }
    }

    /**
     * Wraps the filter's text in parentheses whenever any nest is OR, and when an AND follows an
     * OR, closes everything written so far into its own group. Example, A with [or B, and C]:
     * start gives (A, then (A or B; the AND after an OR turns this into ((A or B), then ((A or B)
     * and C, and the final ) yields ((A or B) and C).
     */
    private void resolveNests(int start, List<QFilter.QFilterNest> nests, Function<QFilter.QFilterNest, Void> nestFun) {
        boolean withOr = false;
        boolean allOr = true;
        for (QFilter.QFilterNest nest : nests) {
            if (nest.isAnd()) {
                allOr = false;
            } else {
                withOr = true;
            }
        }
        if (withOr) {
            sql.insert(start, '(');
        }
        if (allOr) {
            for (QFilter.QFilterNest nest : nests) {
                nestFun.apply(nest);
            }
        } else {
            boolean preIsAnd = true;
            for (QFilter.QFilterNest nest : nests) {
                boolean and = nest.isAnd();
                if (!preIsAnd && and) {
                    //若前面为or后面为and，前面则加( 后面加)
                    sql.insert(start, '(');
                    sql.append(')');
                }
                nestFun.apply(nest);
                preIsAnd = and;
            }
        }
        if (withOr) {
            sql.append(')');
        }
    }

    private void appendSql(QFilter qFilter) {
        sql.append(genSql(qFilter));
    }

    /**
     * Adds values in the same cases where genSql emits placeholders: every element for in/not in
     * (none when the list resolves to null), nothing for is null/is not null, and the single value
     * otherwise.
     */
    private void appendParam(QFilter qFilter) {
        if (qFilter.getCP().equalsIgnoreCase("in") || qFilter.getCP().equalsIgnoreCase("not in")) {
            QParameter inQP = QFilterUtil.getInQParameter(qFilter.getValue(), false);
            if (inQP != null)
                params.addAll(Arrays.asList(inQP.getParameters()));
        } else if (!qFilter.getCP().equalsIgnoreCase("is null") && !qFilter.getCP().equalsIgnoreCase("is not null"))
            params.add(qFilter.getValue());
    }

    private String genSql(final QFilter qFilter) {
        if (qFilter.isExpressValue()) {
            throw LogORMExceptionFactory.createWithContext("Not supported qfilter express value:%s .", qFilter.toString());
        }
        // Matching ignores case, but the operator is written out as the filter spells it.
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
                return qFilter.getProperty() + ' ' + qFilter.getCP()
                        + (isDb ? " ?" : ' ' + encodeElasticValueAsText(qFilter.getValue()));
            case "is null":
                return new StringBuilder().append(qFilter.getProperty()).append(' ').append("is null").toString();
            case "is not null":
                return new StringBuilder().append(qFilter.getProperty()).append(' ').append("is not null").toString();
            case "in":
            case "not in":
                final QParameter inQP = QFilterUtil.getInQParameter(qFilter.getValue(), false);
                // When no in values are found, in can match nothing and becomes the always-false 1
                // != 1, while not in becomes the always-true 1 = 1.
                if (inQP == null) {
                    return "in".equalsIgnoreCase(qFilter.getCP()) ? "1 != 1" : "1 = 1";
                }
                // A one-element list is written as = or !=; for example, status in [5] gives
                // status = ? in database mode.
                if (inQP.getParameters().length == 1) {
                    return qFilter.getProperty() + ' ' + (qFilter.getCP().equalsIgnoreCase("in") ? "=" : "!=")
                            + (isDb ? " ?" : ' ' + encodeElasticValueAsText(inQP.getParameters()[0]));
                }
                final StringBuilder sb = new StringBuilder();
                sb.append(qFilter.getProperty()).append(' ').append(qFilter.getCP()).append('(');
                List<String> p = new ArrayList<>(inQP.getParameters().length);
                for (int i = 0; i < inQP.getParameters().length; i++) {
                    if (isDb) {
                        p.add("?");
                    } else {
                        p.add(encodeElasticValueAsText(inQP.getParameters()[i]));
                    }
                }
                sb.append(String.join(",", p));
                sb.append(')');
                return sb.toString();
            default:
                throw LogORMExceptionFactory.createWithContext("Unsupported qcp: %s .", qFilter.getCP());
        }
    }

    public String getSql() {
        init();
        return sql.toString();
    }

    public List<Object> getParams() {
        init();
        return params;
    }

    private String encodeElasticValueAsText(Object value) {
        return CodecFactory.get(value).encodeAsText(value, calendar);
    }
}
