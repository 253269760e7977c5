/*
 * Stand-in for the platform's algorithm engine: builds data sets from rows in memory.
 */
package kd.bos.algo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Algo {

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSet createDataSet(List<Object[]> rows, RowMeta rowMeta) {
        Field[] fields = rowMeta.getFields();
        return new DataSet(rows.stream().map(values -> {
            Map<String, Object> row = new HashMap<>();
            for (int i = 0; i < fields.length; i++) {
                row.put(fields[i].getName(), values[i]);
            }
            return new Row(row);
        }).collect(Collectors.toList()));
    }
}
