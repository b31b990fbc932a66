// Plain stand-in of the host platform: builds files for the file service.
package kd.bos.svc.util;

import java.io.InputStream;

import kd.bos.service.attachment.FileItemExt;
import kd.bos.service.attachment.FileSource;

public class FileServerUtil {

    public static FileItemExt createFileItem(String fileName, String path, InputStream in, FileSource source) {
        return new FileItemExt(fileName, path, in, source);
    }
}
