package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the host platform's filter helpers.
 */
public class QFilterUtil {
    private QFilterUtil() {
    }

    /**
     * @return the values of an array or collection (a single value as itself), or null when there
     *         are none
     */
    public static QParameter getInQParameter(Object value, boolean distinct) {
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else if (value != null) {
            values.add(value);
        }
        return values.isEmpty() ? null : new QParameter(values.toArray());
    }
}
