// Plain stand-in of the host platform: the folder that the file service, temp-file cache and font
// service write into, named by the system property "host.files" (default target/host-files).
package host;

import java.io.File;

public final class Files {

    private Files() {
    }

    public static File root() {
        File root = new File(System.getProperty("host.files", "target/host-files"));
        root.mkdirs();
        return root;
    }

    /** The file under the root for a service path such as "/host/attach/x.xlsx". */
    public static File at(String path) {
        File file = new File(root(), path.replaceAll("^/+", ""));
        file.getParentFile().mkdirs();
        return file;
    }
}
