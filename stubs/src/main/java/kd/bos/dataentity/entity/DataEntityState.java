package kd.bos.dataentity.entity;

import java.util.BitSet;

/**
 * Stand-in for the host platform's entity state: which properties changed since loading.
 */
public class DataEntityState {
    private final BitSet dirty = new BitSet();

    public boolean isDirty(int ordinal) {
        return dirty.get(ordinal);
    }

    void setDirty(int ordinal) {
        dirty.set(ordinal);
    }

    /**
     * Only clearing is supported: false forgets every change.
     */
    public void setDirty(boolean isDirty) {
        if (!isDirty) {
            dirty.clear();
        }
    }
}
