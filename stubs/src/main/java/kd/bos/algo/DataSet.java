// Stand-in for the platform's query result: its rows, read in order.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements AutoCloseable {
    private final List<String[]> rows;
    private final Iterator<String[]> next;

    public DataSet(List<String[]> rows) {
        this.rows = rows;
        this.next = rows.iterator();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public Row next() {
        return new Row(next.next());
    }

    @Override
    public void close() {
    }
}
