// Small working replacement of a sibling module: emptiness checks.
package kd.hr.hbp.common.util;

public class HRObjectUtils extends kd.bos.dataentity.utils.ObjectUtils {
}
