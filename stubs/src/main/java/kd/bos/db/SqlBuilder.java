package kd.bos.db;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform's SQL builder: SQL text with its parameters in order.
 */
public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text) {
        sql.append(text);
        return this;
    }

    public SqlBuilder append(String text, List<?> parameters) {
        sql.append(text);
        params.addAll(parameters);
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public List<Object> getParams() {
        return params;
    }
}
