package kd.bos.orm.query.multi;

/**
 * Stand-in for the host platform's order by item: a property and "asc" or "desc".
 */
public class OrderByInfo {
    private final PropertySegExpress propertySegExpress;
    private final String ordering;

    public OrderByInfo(PropertySegExpress propertySegExpress, String ordering) {
        this.propertySegExpress = propertySegExpress;
        this.ordering = ordering;
    }

    public PropertySegExpress getPropertySegExpress() {
        return propertySegExpress;
    }

    public String getOrdering() {
        return ordering;
    }
}
