// Small working replacement of a sibling module: map emptiness checks.
package kd.hr.hbp.common.util;

import java.util.Map;

public class HRMapUtils {

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
