// Plain stand-in of the host platform: loads business data from the in-memory store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entity) {
        return new HRBaseServiceHelper(entity).loadSingle(pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return new HRBaseServiceHelper(entity).queryOne(selectFields, pk);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return new HRBaseServiceHelper(type.getName()).loadDynamicObjectArray(pks);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return new HRBaseServiceHelper(entity).query(selectFields, filters, orderBy);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }

    /**
     * No cache is consulted in this stub: each call reads the store afresh, unlike the host, which
     * serves these rows from its data cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : new HRBaseServiceHelper(entity).loadDynamicObjectArray(pks)) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }
}
