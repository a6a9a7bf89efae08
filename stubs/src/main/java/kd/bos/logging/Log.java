package kd.bos.logging;

/**
 * Stand-in for the host platform's log: a message with "{}" or "%s" placeholders, and a last
 * Throwable argument logged as the error.
 */
public interface Log {
    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);
}
