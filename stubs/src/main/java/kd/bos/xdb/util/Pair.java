package kd.bos.xdb.util;

/**
 * Stand-in for the host platform's key/value pair of its data layer.
 */
public class Pair<K, V> extends kd.bos.util.Pair<K, V> {
    public Pair(K key, V value) {
        super(key, value);
    }
}
