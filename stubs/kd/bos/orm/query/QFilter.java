/*
 * Stand-in for the platform's query filter: property, operator ("=", "!=", ">", "<", "in",
 * "not in") and value, joined by and/or in the order they are added. Values compare as the
 * platform's store does: a reference by its id, numbers by value, true and false as "1" and "0",
 * dates by time.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();
    private final List<Boolean> nestIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(true);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(false);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * Whether a stored record passes this filter and the filters joined to it.
     */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row.get(property));
        for (int i = 0; i < nests.size(); i++) {
            result = nestIsAnd.get(i) ? result && nests.get(i).test(row) : result || nests.get(i).test(row);
        }
        return result;
    }

    private boolean testSelf(Object fieldValue) {
        switch (cp.trim().toLowerCase()) {
            case "=":
                return compare(fieldValue, value) == 0;
            case "!=":
                return fieldValue != null && compare(fieldValue, value) != 0;
            case ">":
                return fieldValue != null && compare(fieldValue, value) > 0;
            case "<":
                return fieldValue != null && compare(fieldValue, value) < 0;
            case "in":
                return fieldValue != null && values().stream().anyMatch(v -> compare(fieldValue, v) == 0);
            case "not in":
                return fieldValue != null && values().stream().noneMatch(v -> compare(fieldValue, v) == 0);
            default:
                throw new IllegalArgumentException("unsupported compare operator: " + cp);
        }
    }

    private Collection<?> values() {
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
    }

    /**
     * Compares two stored values as the store does; null sorts first and equals only null.
     */
    public static int compare(Object a, Object b) {
        Object x = normalize(a);
        Object y = normalize(b);
        if (x == null || y == null) {
            return x == y ? 0 : x == null ? -1 : 1;
        }
        if (x instanceof BigDecimal && y instanceof BigDecimal) {
            return ((BigDecimal) x).compareTo((BigDecimal) y);
        }
        return x.toString().compareTo(y.toString());
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return value;
    }
}
