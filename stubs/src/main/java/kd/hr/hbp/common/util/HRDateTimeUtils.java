// Small working replacement of a sibling module: date formatting.
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats dates by SimpleDateFormat (null stays null) and reads a year.
 */
public class HRDateTimeUtils {

    /** "yyyy-MM-dd HH:mm:ss". */
    public static String format(Date date) {
        return format(date, "yyyy-MM-dd HH:mm:ss");
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static int getYear(Date date) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(java.util.Calendar.YEAR);
    }
}
