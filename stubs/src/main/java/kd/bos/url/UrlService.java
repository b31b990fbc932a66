// Plain stand-in of the host platform: links to stored files, as file: URLs into host.files.
package kd.bos.url;

public class UrlService {

    public static String getAttachmentFullUrl(String path) {
        return host.Files.at(path).toURI() + "?path=" + path + "&";
    }

    public static String getAttachmentPreviewUrl(String path) {
        return host.FileServer.previewUrl(path);
    }
}
