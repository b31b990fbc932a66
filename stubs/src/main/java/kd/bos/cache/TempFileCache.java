// Plain stand-in of the host platform: a temp-file cache writing into host.files/tempfile.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

public class TempFileCache {

    public static final String CONFIG_KEY = "tempfile";

    /** Stores the stream and answers a URL whose query names the cache entry. */
    public String saveAsFullUrl(String name, InputStream in, int timeout) {
        String id = UUID.randomUUID().toString().replace("-", "");
        try {
            java.nio.file.Files.copy(in, host.Files.at(CONFIG_KEY + "/" + id + "/" + name).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return host.Files.at(CONFIG_KEY + "/" + id + "/" + name).toURI() + "?configKey=" + CONFIG_KEY + "&id=" + id;
    }

    public String saveAsUrl(String name, InputStream in, int timeout) {
        return saveAsFullUrl(name, in, timeout);
    }
}
