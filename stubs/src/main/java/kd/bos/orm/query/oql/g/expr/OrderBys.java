package kd.bos.orm.query.oql.g.expr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.multi.OrderByInfo;
import kd.bos.orm.query.multi.PropertySegExpress;

/**
 * Stand-in for the host platform's order by parser: "opdate desc, id" gives opdate descending,
 * then id ascending.
 */
public class OrderBys {
    private final String text;

    private OrderBys(String text) {
        this.text = text;
    }

    public static OrderBys parseFrom(String text) {
        return new OrderBys(text);
    }

    /**
     * @param prefix qualifies each property as prefix.property when not empty
     */
    public List<OrderByInfo> createOrderInfos(String prefix) {
        List<OrderByInfo> infos = new ArrayList<>();
        for (String item : text.split(",")) {
            String[] parts = item.trim().split("\\s+");
            String property = prefix == null || prefix.isEmpty() ? parts[0] : prefix + '.' + parts[0];
            String ordering = parts.length > 1 && parts[1].equalsIgnoreCase("desc") ? "desc" : "asc";
            infos.add(new OrderByInfo(new PropertySegExpress(property), ordering));
        }
        return infos;
    }
}
