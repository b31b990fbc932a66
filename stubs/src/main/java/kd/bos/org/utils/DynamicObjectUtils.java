// Plain stand-in of the host platform: copies the values of one object onto another.
package kd.bos.org.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

public class DynamicObjectUtils {

    public static void copy(DynamicObject source, DynamicObject target) {
        HRDynamicObjectUtils.copy(source, target);
    }
}
