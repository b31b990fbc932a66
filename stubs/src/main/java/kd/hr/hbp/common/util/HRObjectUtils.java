// Small working replacement of a sibling module: emptiness checks.
package kd.hr.hbp.common.util;

public class HRObjectUtils extends kd.bos.dataentity.utils.ObjectUtils {

    public static boolean equals(Object a, Object b) {
        return java.util.Objects.equals(a, b);
    }
}
