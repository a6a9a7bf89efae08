/*
 * Turns a query parameter into SQL literal text by looking up a codec from CodecFactory and
 * encoding with the calendar given at construction. Collections, other iterables and arrays become
 * a parenthesized, comma-separated list of encoded elements. Any other object is encoded as a
 * single value.
 */
package kd.bos.logorm.client.es;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.logorm.codec.Codec;
import kd.bos.logorm.codec.CodecFactory;
import kd.bos.logorm.exception.LogORMExceptionFactory;
import kd.bos.logorm.utils.ObjectTypeUtils;

/**
 * parameters -> SQL text, collections and arrays as "(a,b,...)".
 */
@Deprecated
public class ParameterToSQLString implements Function<Object, String> {

    /**
     * Passed unchanged to every encodeAsText call.
     */
    private final Calendar calendar;

    public ParameterToSQLString(Calendar calendar) {
        this.calendar = calendar;
    }

    @Override
    public String apply(Object o) {
        // Collection is tested before Iterable because every Collection is also an Iterable; this
        // branch can size the list exactly.
        if (o instanceof Collection) {
            Collection<?> collection = (Collection<?>) o;
            List<String> stringValues = new ArrayList<>(collection.size());
            for (Object value : collection) {
                // Each element gets its own codec, so elements of mixed types are each encoded by
                // their own type.
                stringValues.add(CodecFactory.get(value).encodeAsText(value, this.calendar));
            }
            // An empty collection yields "()".
            return '(' + String.join(",", stringValues) + ')';
        } else if (o instanceof Iterable) {
            Iterable<?> iterable = (Iterable<?>) o;
            // A plain Iterable has no size, so the list starts at capacity 128 and grows as
            // needed.
            List<String> stringValues = new ArrayList<>(128);
            for (Object value : iterable) {
                stringValues.add(CodecFactory.get(value).encodeAsText(value, this.calendar));
            }
            return '(' + String.join(",", stringValues) + ')';
        } else if (o.getClass().isArray()) {
            return arrayAsText(o);
        }
        Codec<?> codec = CodecFactory.get(o);
        return codec.encodeAsText(o, this.calendar);
    }

    /**
     * Handles int, long, float, double and Object arrays; other primitive arrays such as byte[] or
     * boolean[] throw. For each kind, the codec is looked up from the first element and reused for
     * all the rest. So an Object[] holding an Integer and then a String encodes both with the
     * Integer's codec. An empty array gives "()" without any lookup.
     */
    private String arrayAsText(Object o) {
        List<String> stringValues;
        Codec<?> codec = null;
        if (o instanceof int[]) {
            int[] array = (int[]) o;
            stringValues = new ArrayList<>(array.length);
            for (int i : array) {
                if (codec == null) {
                    codec = CodecFactory.get(i);
                }
                stringValues.add(codec.encodeAsText(i, this.calendar));
            }
        } else if (o instanceof long[]) {
            long[] array = (long[]) o;
            stringValues = new ArrayList<>(array.length);
            for (long i : array) {
                if (codec == null) {
                    codec = CodecFactory.get(i);
                }
                stringValues.add(codec.encodeAsText(i, this.calendar));
            }
        } else if (o instanceof float[]) {
            float[] array = (float[]) o;
            stringValues = new ArrayList<>(array.length);
            for (float i : array) {
                if (codec == null) {
                    codec = CodecFactory.get(i);
                }
                stringValues.add(codec.encodeAsText(i, this.calendar));
            }
        } else if (o instanceof double[]) {
            double[] array = (double[]) o;
            stringValues = new ArrayList<>(array.length);
            for (double i : array) {
                if (codec == null) {
                    codec = CodecFactory.get(i);
                }
                stringValues.add(codec.encodeAsText(i, this.calendar));
            }
        } else if (o instanceof Object[]) {
            Object[] array = (Object[]) o;
            stringValues = new ArrayList<>(array.length);
            for (Object i : array) {
                if (codec == null) {
                    codec = CodecFactory.get(i);
                }
                stringValues.add(codec.encodeAsText(i, this.calendar));
            }
        } else {
            throw LogORMExceptionFactory.create("Unsupported array param type: %s", ObjectTypeUtils.getTypeName(o));
        }
        return '(' + String.join(",", stringValues) + ')';
    }
}
