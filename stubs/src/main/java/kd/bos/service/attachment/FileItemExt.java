// Plain stand-in of the host platform: a file for the file service, with where it comes from.
package kd.bos.service.attachment;

import java.io.InputStream;

import kd.bos.fileservice.FileItem;

public class FileItemExt extends FileItem {

    private final FileSource source;
    private String appId;
    private boolean createNewFileWhenExists;

    public FileItemExt(String fileName, String path, InputStream in, FileSource source) {
        super(fileName, path, in);
        this.source = source;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
        this.createNewFileWhenExists = createNewFileWhenExists;
    }
}
