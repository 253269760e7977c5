/*
 * Stand-in for the platform's delete service, over the in-memory store of DB.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;

public class DeleteServiceHelper {

    public static int delete(IDataEntityType type, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            count += DB.table(type.getName()).remove(pk) == null ? 0 : 1;
        }
        return count;
    }
}
