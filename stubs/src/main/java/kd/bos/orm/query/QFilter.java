package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the host platform's query filter: "property cp value" with a list of nests. and()
 * and or() append a nest to this node and return it; the node reads left to right, each nest's
 * filter a group, so A.and(B.or(C)) means A and (B or C).
 */
public class QFilter {
    private static final Pattern EXPRESSION = Pattern.compile(
            "^\\s*(\\S+)\\s+(is not null|is null|not in|not like|like|in|>=|<=|!=|<>|=|>|<)\\s*(.*?)\\s*$",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    private String property;
    private String cp;
    private final Object value;
    private final boolean expressValue;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    private QFilter(String property, String cp, Object value, boolean expressValue) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.expressValue = expressValue;
    }

    /**
     * Parses "property cp value": the value is '?' (the next parameter), a quoted string, a number,
     * nothing after is [not] null, or else an expression.
     */
    public static QFilter of(String expression, Object... params) {
        Matcher matcher = EXPRESSION.matcher(expression);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Unsupported filter expression: " + expression);
        }
        String text = matcher.group(3);
        String cp = matcher.group(2).toLowerCase();
        if (text.equals("?")) {
            return new QFilter(matcher.group(1), cp, params[0]);
        } else if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
            return new QFilter(matcher.group(1), cp, text.substring(1, text.length() - 1).replace("''", "'"));
        } else if (NUMBER.matcher(text).matches()) {
            Object number = text.contains(".") ? new BigDecimal(text) : (Object) Integer.valueOf(text);
            return new QFilter(matcher.group(1), cp, number);
        }
        return new QFilter(matcher.group(1), cp, text.isEmpty() ? null : text, !text.isEmpty());
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public boolean isExpressValue() {
        return expressValue;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
        return this;
    }

    public List<QFilterNest> getNests(boolean includeSelf) {
        return Collections.unmodifiableList(nests);
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value, expressValue);
        for (QFilterNest nest : nests) {
            copy.nests.add(new QFilterNest(nest.op, nest.filter.copy()));
        }
        return copy;
    }

    /**
     * Applies fn to this node, then to each nest's filter, and returns fn's result for this node.
     * When fn returns a new node, this node's transformed nests are appended to it, so the
     * replacement stands in this node's place as one group.
     */
    public QFilter trans(Function<QFilter, QFilter> fn) {
        List<QFilterNest> original = new ArrayList<>(nests);
        QFilter result = fn.apply(this);
        List<QFilterNest> transformed = new ArrayList<>(original.size());
        for (QFilterNest nest : original) {
            transformed.add(new QFilterNest(nest.op, nest.filter.trans(fn)));
        }
        if (result == this) {
            nests.clear();
        }
        result.nests.addAll(transformed);
        return result;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property).append(' ').append(cp);
        if (value != null) {
            text.append(' ').append(value instanceof String && !expressValue ? "'" + value + "'" : value);
        }
        for (QFilterNest nest : nests) {
            text.append(' ').append(nest.op).append(" (").append(nest.filter).append(')');
        }
        return text.toString();
    }

    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public boolean isAnd() {
            return "and".equals(op);
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
