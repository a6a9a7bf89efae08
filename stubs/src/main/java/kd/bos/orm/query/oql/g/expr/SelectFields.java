package kd.bos.orm.query.oql.g.expr;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.sql.tree.UnresolvedFuncall;
import kd.bos.orm.query.multi.PropertyField;

/**
 * Stand-in for the host platform's select list parser: comma-separated items, each a property or a
 * function call such as count(id), with an optional alias ("name AS n" or "name n").
 */
public class SelectFields {
    private static final Pattern ITEM = Pattern.compile("^(.+?)(?:\\s+(?:as\\s+)?(\\w+))?$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FUNCTION = Pattern.compile("^(\\w+)\\s*\\(.*\\)$");

    private final List<String[]> items;

    private SelectFields(List<String[]> items) {
        this.items = items;
    }

    public static SelectFields parseFrom(String text) {
        List<String[]> items = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            char ch = i < text.length() ? text.charAt(i) : ',';
            if (ch == '(') {
                depth++;
            } else if (ch == ')') {
                depth--;
            } else if (ch == ',' && depth == 0) {
                String item = text.substring(start, i).trim();
                if (!item.isEmpty()) {
                    Matcher matcher = ITEM.matcher(item);
                    matcher.matches();
                    items.add(new String[]{matcher.group(1).trim(), matcher.group(2)});
                }
                start = i + 1;
            }
        }
        return new SelectFields(items);
    }

    /**
     * @return the first item's expression: an UnresolvedFuncall for a function call, else the
     *         property name
     */
    public Object getExpr() {
        String expression = items.get(0)[0];
        Matcher matcher = FUNCTION.matcher(expression);
        return matcher.matches() ? new UnresolvedFuncall(matcher.group(1)) : expression;
    }

    public List<PropertyField> createPropertyFields(String entityName) {
        List<PropertyField> fields = new ArrayList<>(items.size());
        for (String[] item : items) {
            fields.add(new PropertyField(entityName, item[0], item[1]));
        }
        return fields;
    }
}
