// Plain stand-in of the host platform: data locks taken by open views, kept as "bos_datamutex" rows
// (entity, dataid, groupid, op, userid) of the store.
package kd.bos.mutex;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class DataMutex implements AutoCloseable {

    public static DataMutex create() {
        return new DataMutex();
    }

    /** Who holds the lock on the data, or null when nobody does. */
    public Map<String, String> getLockInfo(String dataId, String groupId, String entity) {
        QFilter filter = new QFilter("entity", "=", entity).and("dataid", "=", dataId).and("groupid", "=", groupId);
        DynamicObject row = new HRBaseServiceHelper("bos_datamutex").queryOne("", new QFilter[]{filter});
        if (row == null) {
            return null;
        }
        Map<String, String> info = new HashMap<>();
        info.put("userid", row.getString("userid"));
        info.put("op", row.getString("op"));
        return info;
    }

    @Override
    public void close() {
    }
}
