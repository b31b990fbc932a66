// Plain stand-in of the host platform: hands out the file service extension.
package kd.bos.fileservice.extension;

public class FileServiceExtFactory {

    public static FileServiceExt getAttachFileServiceExt() {
        return new FileServiceExt();
    }
}
