/*
 * Stand-in for the business platform: queries on the store. The select list is not applied: rows
 * come whole.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObject queryOne(String entityNumber, String selectFields, QFilter[] filters) {
        DynamicObject[] rows = ORM.query(entityNumber, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public static boolean exists(String entityNumber, QFilter[] filters) {
        return ORM.query(entityNumber, filters).length > 0;
    }
}
