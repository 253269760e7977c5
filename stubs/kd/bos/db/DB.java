/*
 * Stand-in for the platform's database: one in-memory store of records per entity name, with the
 * id generator and the query that the service helper stand-ins share.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DB {

    private static final AtomicLong NEXT_ID = new AtomicLong(100000L);
    private static final Map<String, Map<Object, DynamicObject>> STORE = new LinkedHashMap<>();

    public static long genLongId(String tableName) {
        return NEXT_ID.incrementAndGet();
    }

    /**
     * The stored records of an entity, keyed by id, in the order they were first saved.
     */
    public static Map<Object, DynamicObject> table(String entityName) {
        return STORE.computeIfAbsent(entityName, k -> new LinkedHashMap<>());
    }

    public static List<DynamicObject> rows(String entityName) {
        return new ArrayList<>(table(entityName).values());
    }

    /**
     * The stored records that pass every filter (null entries skipped), sorted by an order such as
     * "field", "field asc", "field desc" or "".
     */
    public static List<DynamicObject> query(String entityName, QFilter[] filters, String orderBy) {
        List<QFilter> conditions = filters == null ? new ArrayList<>()
                : Arrays.stream(filters).filter(Objects::nonNull).collect(Collectors.toList());
        List<DynamicObject> result = rows(entityName).stream()
                .filter(row -> conditions.stream().allMatch(f -> f.test(row))).collect(Collectors.toList());
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] order = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> comparator = (a, b) -> QFilter.compare(a.get(order[0]), b.get(order[0]));
            result.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        }
        return result;
    }

    /**
     * The selected fields, such as "id, enddate" or "period.id", of the matching records from
     * startRow on, at most pageSize of them when pageSize is not negative.
     */
    public static DataSet queryDataSet(String entityName, String selectFields, QFilter[] filters, String orderBy,
            int startRow, int pageSize) {
        List<String> fields = Arrays.stream(selectFields.split(",")).map(String::trim).collect(Collectors.toList());
        return new DataSet(query(entityName, filters, orderBy).stream().skip(Math.max(startRow, 0))
                .limit(pageSize < 0 ? Long.MAX_VALUE : pageSize).map(record -> {
                    Map<String, Object> row = new HashMap<>();
                    fields.forEach(field -> row.put(field, record.get(field) instanceof DynamicObject
                            ? ((DynamicObject) record.get(field)).getPkValue() : record.get(field)));
                    return new Row(row);
                }).collect(Collectors.toList()));
    }
}
