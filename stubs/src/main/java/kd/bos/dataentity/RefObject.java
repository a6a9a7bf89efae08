package kd.bos.dataentity;

/**
 * Stand-in for the host platform's by-reference holder.
 */
public class RefObject<T> {
    private T value;

    public RefObject(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
