// Plain stand-in of the host platform.
package kd.bos.svc.util;

public class FileServerUtil {
}
