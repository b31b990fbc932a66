// Plain stand-in of the host platform: string helpers.
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
