// Plain stand-in of the host platform: reads back an entry of the temp-file cache.
package kd.bos.cache.tempfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import kd.bos.cache.TempFileCache;

/**
 * Reads an entry back as the first file listed in its id folder; an empty or missing folder
 * throws.
 */
public class TempFileCacheDownloadable extends TempFileCache {

    public static class Content {

        private final File file;

        Content(File file) {
            this.file = file;
        }

        public InputStream getInputStream() {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public Content get(String configKey, String id) {
        File[] files = host.Files.at(configKey + "/" + id + "/x").getParentFile().listFiles();
        if (files == null || files.length == 0) {
            throw new IllegalStateException("no temp file " + id);
        }
        return new Content(files[0]);
    }
}
