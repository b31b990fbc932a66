// Plain stand-in of the host platform: the file service, writing into the host.files folder.
package kd.bos.fileservice;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.StandardCopyOption;

import host.Files;

public class FileService {

    /** Stores the item under its path and answers that path. */
    public String upload(FileItem item) {
        try {
            java.nio.file.Files.copy(item.getInputStream(), Files.at(item.getPath()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            return item.getPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String path) {
        try {
            return new FileInputStream(Files.at(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
