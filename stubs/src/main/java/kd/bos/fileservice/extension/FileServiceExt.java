// Plain stand-in of the host platform: where the file service keeps a stored file.
package kd.bos.fileservice.extension;

public class FileServiceExt {

    public String getRealPath(String path) {
        return host.Files.at(path).getPath();
    }
}
