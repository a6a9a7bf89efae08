package kd.bos.algo.sql.tree;

/**
 * Stand-in for the host platform's parsed function call, such as count(id).
 */
public class UnresolvedFuncall {
    private final String name;

    public UnresolvedFuncall(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name + "(..)";
    }
}
