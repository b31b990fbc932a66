// Plain stand-in of the host platform: new ids from the store.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entity) {
        return ID.genLongId();
    }

    public long[] genLongIds(String entity, int count) {
        return ID.genLongIds(count);
    }

    /** Gives the object and its entry rows ids where they have none. */
    public void setPrimaryKey(DynamicObject obj) {
        if (DynamicObject.toLong(obj.getPkValue()) == 0L) {
            obj.set("id", ID.genLongId());
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                for (DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) v) {
                    setPrimaryKey(row);
                }
            }
        }
    }
}
