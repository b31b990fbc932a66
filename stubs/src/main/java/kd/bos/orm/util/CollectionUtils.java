// Plain stand-in of the host platform.
package kd.bos.orm.util;

public class CollectionUtils {
}
