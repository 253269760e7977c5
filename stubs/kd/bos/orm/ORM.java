/*
 * Stand-in for the platform's ORM, over the in-memory store of DB.
 */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return DB.query(entityName, filters, null).size();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy, int startRow, int pageSize) {
        return DB.queryDataSet(entityName, selectFields, filters, orderBy, startRow, pageSize);
    }
}
