/*
 * Stand-in for the platform's data-set row: values by field name.
 */
package kd.bos.algo;

import java.util.Date;
import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public Date getDate(String field) {
        return (Date) values.get(field);
    }
}
