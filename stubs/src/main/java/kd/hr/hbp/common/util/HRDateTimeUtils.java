// Small working replacement of a sibling module.
package kd.hr.hbp.common.util;

public class HRDateTimeUtils {
}
