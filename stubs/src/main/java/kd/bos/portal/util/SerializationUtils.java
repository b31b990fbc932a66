// Plain stand-in of the host platform.
package kd.bos.portal.util;

public class SerializationUtils {
}
