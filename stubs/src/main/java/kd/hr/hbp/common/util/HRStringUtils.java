// Small working replacement of a sibling module: string helpers.
package kd.hr.hbp.common.util;

public class HRStringUtils extends kd.bos.dataentity.utils.StringUtils {

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** True for a non-empty string of digits only. */
    public static boolean isNumeric(String s) {
        return org.apache.commons.lang3.StringUtils.isNumeric(s);
    }
}
