/*
 * Stand-in for the platform's grouped data set, for a group of all rows.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.orm.query.QFilter;

public class GroupbyDataSet {

    private final List<Row> rows;
    private final List<String> minFields = new ArrayList<>();

    GroupbyDataSet(List<Row> rows) {
        this.rows = rows;
    }

    public GroupbyDataSet min(String field) {
        minFields.add(field);
        return this;
    }

    /**
     * One row of the aggregates, or no row when there is nothing to group.
     */
    public DataSet finish() {
        if (rows.isEmpty()) {
            return new DataSet(Collections.emptyList());
        }
        Map<String, Object> result = new HashMap<>();
        for (String field : minFields) {
            result.put(field, rows.stream().map(row -> row.get(field)).filter(Objects::nonNull)
                    .min(QFilter::compare).orElse(null));
        }
        return new DataSet(Collections.singletonList(new Row(result)));
    }
}
