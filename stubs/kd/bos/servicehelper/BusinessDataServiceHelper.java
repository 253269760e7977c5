/*
 * Stand-in for the platform's business-data service, over the in-memory store of DB. Records come
 * back as copies, whole whatever the select names; null or empty when nothing matches.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject record = DB.table(entityName).get(pk);
        return record == null ? null : record.copy();
    }

    /**
     * These FromCache variants read the store afresh on each call, while the platform serves them
     * from a cache that this stub does not keep.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        List<DynamicObject> records = DB.query(entityName, filters, null);
        return records.isEmpty() ? null : records.get(0).copy();
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return DB.query(entityName, filters, orderBy).stream().map(DynamicObject::copy).toArray(DynamicObject[]::new);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject record : load(entityName, selectProperties, filters, orderBy)) {
            result.put(record.getPkValue(), record);
        }
        return result;
    }
}
