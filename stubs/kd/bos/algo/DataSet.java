/*
 * Stand-in for the platform's data set: the rows of a select, read once through hasNext/next or
 * iterated.
 */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row> {

    private final List<Row> rows;
    private final Iterator<Row> cursor;

    public DataSet(List<Row> rows) {
        this.rows = rows;
        this.cursor = rows.iterator();
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    public boolean hasNext() {
        return cursor.hasNext();
    }

    public Row next() {
        return cursor.next();
    }

    public void close() {
    }

    /**
     * Groups all rows into one group, as the callers pass no key field.
     */
    public GroupbyDataSet groupBy() {
        return new GroupbyDataSet(rows);
    }
}
