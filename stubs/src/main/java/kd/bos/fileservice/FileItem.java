// Plain stand-in of the host platform: a file handed to the file service.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;

public class FileItem {

    private String fileName;
    private String path;
    private InputStream inputStream;

    public FileItem(String fileName, String path, InputStream inputStream) {
        this.fileName = fileName;
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void close() {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
