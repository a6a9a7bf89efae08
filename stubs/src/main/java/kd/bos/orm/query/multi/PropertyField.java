package kd.bos.orm.query.multi;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the host platform's select field: a property, or a function call over properties,
 * with an optional alias; the field is the property's column.
 */
public class PropertyField {
    private static final Pattern FUNCTION = Pattern.compile("^(\\w+)\\s*\\((.*)\\)$");

    private final String entityName;
    private final String name;
    private final String alias;
    private String field;

    public PropertyField(String entityName, String name, String alias) {
        this.entityName = entityName;
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    /**
     * The column of the property through the resolver; a function call keeps its name and has its
     * property arguments mapped. With withAlias, a set alias follows as "AS alias".
     */
    public String toSingleTableSelectField(boolean withAlias, Function<String, PropertyField> resolver) {
        String expression = name.trim();
        Matcher matcher = FUNCTION.matcher(expression);
        String column;
        if (matcher.matches()) {
            List<String> arguments = new ArrayList<>();
            for (String argument : matcher.group(2).split(",")) {
                argument = argument.trim();
                arguments.add(argument.matches("\\*|-?\\d+(\\.\\d+)?|'.*'") ? argument : resolver.apply(argument).getField());
            }
            column = matcher.group(1) + '(' + String.join(",", arguments) + ')';
        } else {
            column = resolver.apply(expression).getField();
        }
        if (withAlias && alias != null && !alias.trim().isEmpty()) {
            return column + " AS " + alias.trim();
        }
        return column;
    }
}
