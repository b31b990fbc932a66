// Plain stand-in of the host platform: builds the stored name of an attachment.
package kd.bos.util;

public class FileNameUtils {

    public static String getAttachmentFileName(String tenant, String account, Object uid, String fileName) {
        return "/" + tenant + "/" + account + "/attach/" + uid + "/" + fileName;
    }

    /** The stored name of an exported file of an app's form. */
    public static String getExportFileName(String tenant, String account, String appId, String formId, String fileName) {
        return "/" + tenant + "/" + account + "/export/" + appId + "/" + formId + "/" + fileName;
    }
}
