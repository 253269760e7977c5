/*
 * Stand-in for the platform's save service, over the in-memory store of DB.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;

public class SaveServiceHelper {

    /**
     * Gives each record without an id one, stores a copy under its entity and returns the keys in
     * order.
     */
    public static Object[] save(DynamicObject[] dataEntities) {
        Object[] keys = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject record = dataEntities[i];
            String entityName = record.getDataEntityType().getName();
            Object pk = record.getPkValue();
            if (pk == null || Long.valueOf(0L).equals(pk)) {
                record.set("id", DB.genLongId(record.getDataEntityType().getAlias()));
            }
            keys[i] = record.getPkValue();
            DB.table(entityName).put(keys[i], record.copy());
        }
        return keys;
    }

    public static Object[] save(IDataEntityType type, DynamicObject[] dataEntities) {
        return save(dataEntities);
    }
}
