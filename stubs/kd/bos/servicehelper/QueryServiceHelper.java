/*
 * Stand-in for the platform's query service, over the in-memory store of DB.
 */
package kd.bos.servicehelper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
    }

    /**
     * The first top rows, or all of them when top is negative.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        // The algoKey is ignored here, while the platform uses it to name the DataSet it returns.
        return DB.queryDataSet(entityName, selectFields, filters, orderBy, 0, top);
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        return DB.query(entityName, filters, orderBy).stream().limit(top < 0 ? Long.MAX_VALUE : top)
                .map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !DB.query(entityName, filters, null).isEmpty();
    }
}
