// Plain stand-in of the host platform: builds the stored name of an attachment.
package kd.bos.util;

public class FileNameUtils {

    public static String getAttachmentFileName(String tenant, String account, Object uid, String fileName) {
        return "/" + tenant + "/" + account + "/attach/" + uid + "/" + fileName;
    }
}
