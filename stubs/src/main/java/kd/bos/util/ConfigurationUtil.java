package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Stand-in for the host platform's configuration center: settings are system properties. An
 * observer gets the value when it registers, if the key is set, and again whenever the host
 * changes the key through {@link #setProperty(String, String)}.
 */
public class ConfigurationUtil {
    private static final Map<String, List<Consumer<String>>> OBSERVERS = new ConcurrentHashMap<>();

    private ConfigurationUtil() {
    }

    public static void observeString(String key, String defaultValue, Consumer<String> consumer) {
        observe(key, consumer);
    }

    public static void observeInteger(String key, int defaultValue, Consumer<Integer> consumer) {
        observe(key, value -> consumer.accept(Integer.valueOf(value.trim())));
    }

    public static void observeBoolean(String key, boolean defaultValue, Consumer<Boolean> consumer) {
        observe(key, value -> consumer.accept(Boolean.valueOf(value.trim())));
    }

    /**
     * The host's change of a setting: stores it and hands it to the key's observers.
     */
    public static void setProperty(String key, String value) {
        System.setProperty(key, value);
        for (Consumer<String> consumer : OBSERVERS.getOrDefault(key, List.of())) {
            consumer.accept(value);
        }
    }

    private static void observe(String key, Consumer<String> consumer) {
        OBSERVERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(consumer);
        String value = System.getProperty(key);
        if (value != null) {
            consumer.accept(value);
        }
    }
}
