package kd.bos.algo;

import java.util.Iterator;

/**
 * Stand-in for the host platform's data set factory.
 */
public class Algo {
    private Algo() {
    }

    public static Algo create(String key) {
        return new Algo();
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        return new DataSet(rows, rowMeta, 0, Integer.MAX_VALUE);
    }
}
