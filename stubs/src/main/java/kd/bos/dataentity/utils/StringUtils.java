// Plain stand-in of the host platform: string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean isNotBlank(CharSequence s) {
        return s != null && isNotBlank(s.toString());
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String substringBetween(String s, String open, String close) {
        return org.apache.commons.lang3.StringUtils.substringBetween(s, open, close);
    }
}
