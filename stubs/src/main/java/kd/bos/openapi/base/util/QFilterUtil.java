// Plain stand-in of the host platform.
package kd.bos.openapi.base.util;

public class QFilterUtil {
}
