package kd.bos.orm.query;

/**
 * Stand-in for the host platform's list of query parameters.
 */
public class QParameter {
    private final Object[] parameters;

    public QParameter(Object[] parameters) {
        this.parameters = parameters;
    }

    public Object[] getParameters() {
        return parameters;
    }
}
