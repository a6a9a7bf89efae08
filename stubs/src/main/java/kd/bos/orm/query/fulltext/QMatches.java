package kd.bos.orm.query.fulltext;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's full-text (ftlike) filters, in this notation: the filter's
 * property is a comma-separated list of properties, and a leading '&amp;' marks the multi-value
 * match slot, where every property-word pair must match (otherwise any pair may); the value is the
 * words, separated by whitespace. For example new QFilter("&amp;name,remark", "ftlike", "disk full").
 */
public class QMatches {
    private QMatches() {
    }

    public static boolean __isMultiValueMatchSolt(String property) {
        return property.startsWith("&");
    }

    public static Match __decode(QFilter filter) {
        String properties = filter.getProperty().replaceFirst("^&", "").trim();
        String values = filter.getValue() == null ? "" : filter.getValue().toString().trim();
        return new Match(properties.isEmpty() ? new String[0] : properties.split("\\s*,\\s*"),
                values.isEmpty() ? new String[0] : values.split("\\s+"));
    }

    /**
     * Escapes the like wildcards '%' and '_' and the escape character '\' with '\'.
     */
    public static String escapeWildcard(String value) {
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    public static String appendWildcard(String value) {
        return '%' + value + '%';
    }

    public static class Match {
        private final String[] properties;
        private final String[] values;

        public Match(String[] properties, String[] values) {
            this.properties = properties;
            this.values = values;
        }

        public String[] getProperties() {
            return properties;
        }

        public String[] getValues() {
            return values;
        }
    }
}
