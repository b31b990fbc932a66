// Small working replacement of a sibling module: copies the values of one object onto another.
package kd.hr.hbp.common.util;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class HRDynamicObjectUtils {

    public static void copy(DynamicObject source, DynamicObject target) {
        copy(source, target, Collections.emptySet());
    }

    /** Copies every value but the id and the ignored fields; entries are copied row by row without ids. */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreKeys) {
        for (Map.Entry<String, Object> e : source.getValues().entrySet()) {
            if ("id".equals(e.getKey()) || ignoreKeys.contains(e.getKey())) {
                continue;
            }
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(e.getKey());
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject copy = Store.copy(row);
                    copy.getValues().remove("id");
                    rows.add(copy);
                }
            } else if (v instanceof DynamicObject) {
                target.set(e.getKey(), Store.copy((DynamicObject) v));
            } else {
                target.set(e.getKey(), v);
            }
        }
    }
}
