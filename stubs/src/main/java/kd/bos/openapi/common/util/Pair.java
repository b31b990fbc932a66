// Plain stand-in of the host platform.
package kd.bos.openapi.common.util;

public class Pair {
}
