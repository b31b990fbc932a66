// Plain stand-in of the host platform: hands out the file service.
package kd.bos.fileservice;

public class FileServiceFactory {

    public static FileService getAttachmentFileService() {
        return new FileService();
    }
}
