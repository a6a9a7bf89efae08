package kd.bos.orm.query.multi;

import java.util.function.Function;

/**
 * Stand-in for the host platform's property path in an order by item.
 */
public class PropertySegExpress {
    private final String property;

    public PropertySegExpress(String property) {
        this.property = property;
    }

    /**
     * @return the property's column through the resolver
     */
    public String toSingleTableString(boolean withTableAlias, Function<String, PropertyField> resolver) {
        return resolver.apply(property).getField();
    }

    @Override
    public String toString() {
        return property;
    }
}
