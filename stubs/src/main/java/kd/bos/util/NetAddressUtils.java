// Plain stand-in of the host platform.
package kd.bos.util;

public class NetAddressUtils {
}
