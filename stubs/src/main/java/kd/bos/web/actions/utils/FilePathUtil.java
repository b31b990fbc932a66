// Plain stand-in of the host platform: normalises a file-service path.
package kd.bos.web.actions.utils;

public class FilePathUtil {

    public static String dealPath(String path, String type) {
        return path == null ? null : path.replace('\\', '/').replaceAll("/{2,}", "/");
    }
}
