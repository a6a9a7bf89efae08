package kd.bos.dataentity;

/**
 * Stand-in for the host platform's function type.
 */
@FunctionalInterface
public interface IFunction<T, R> {
    R apply(T value);
}
