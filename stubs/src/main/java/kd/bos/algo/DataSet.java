// Plain stand-in of the host platform: the rows of a query, read one after another.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

/**
 * The rows a query gave, in order; iterating hands them out, close does nothing.
 */
public class DataSet implements Iterable<Row> {

    private final List<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    public void close() {
    }
}
