// Small working replacement of a sibling module: collection checks.
package kd.hr.hbp.common.util;

import java.util.Collection;

public class HRCollUtil {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
