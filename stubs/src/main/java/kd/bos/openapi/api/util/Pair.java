// Plain stand-in of the host platform.
package kd.bos.openapi.api.util;

public class Pair {
}
