package kd.bos.algo;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Stand-in for the host platform's read-once data set: rows over an iterator of value arrays.
 */
public class DataSet implements Iterator<Row>, AutoCloseable {
    private final Iterator<Object[]> rows;
    private final RowMeta rowMeta;
    private int skip;
    private int remaining;

    DataSet(Iterator<Object[]> rows, RowMeta rowMeta, int skip, int remaining) {
        this.rows = rows;
        this.rowMeta = rowMeta;
        this.skip = skip;
        this.remaining = remaining;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /**
     * @return the rows of this data set after skipping start of them, at most length
     */
    public DataSet range(int start, int length) {
        return new DataSet(rows, rowMeta, skip + start, Math.max(0, Math.min(length, remaining - start)));
    }

    @Override
    public boolean hasNext() {
        while (skip > 0 && rows.hasNext()) {
            rows.next();
            skip--;
        }
        return remaining > 0 && rows.hasNext();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        remaining--;
        return new Row(rows.next());
    }

    @Override
    public void close() {
        // the rows are held in memory or fetched page by page; nothing stays open
    }
}
