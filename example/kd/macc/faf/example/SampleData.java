package kd.macc.faf.example;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Builds records and saves them with the platform stand-in's own save call, as the platform's
 * forms would; used by the example and the tests.
 */
public class SampleData {

    /**
     * A record of the entity with the given name and value pairs.
     */
    public static DynamicObject record(String entityName, Object... nameValues) {
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        for (int i = 0; i < nameValues.length; i += 2) {
            record.set((String) nameValues[i], nameValues[i + 1]);
        }
        return record;
    }

    public static Object save(DynamicObject record) {
        return SaveServiceHelper.save(new DynamicObject[] {record})[0];
    }

    public static long save(String entityName, Object... nameValues) {
        return (Long) save(record(entityName, nameValues));
    }

    /**
     * Adds one entry per value to the record's entry collection, each holding the value in field.
     */
    public static DynamicObject entries(DynamicObject record, String entryName, String field, Object... values) {
        for (Object value : values) {
            record.getDynamicObjectCollection(entryName).add(record(entryName, field, value));
        }
        return record;
    }
}
