// Plain stand-in of the host platform: the attachment preview service, a small HTTP server on this
// machine (port from -Dhost.preview.port, default any free one) serving files of host.files; a
// PDF is answered as application/pdf, anything else as JSON naming the file's URL.
package host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public final class FileServer {

    private static HttpServer server;

    private FileServer() {
    }

    /** The preview URL of a stored file; the server starts on first use. */
    public static synchronized String previewUrl(String path) {
        if (server == null) {
            start();
        }
        return "http://localhost:" + server.getAddress().getPort() + "/preview?path=" + path;
    }

    private static void start() {
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", Integer.getInteger("host.preview.port", 0)), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/preview", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String path = URLDecoder.decode(query.replaceAll(".*path=([^&]*).*", "$1"), "UTF-8");
            byte[] body;
            if (path.toLowerCase().endsWith(".pdf")) {
                body = java.nio.file.Files.readAllBytes(Files.at(path).toPath());
                exchange.getResponseHeaders().set("Content-Type", "application/pdf");
            } else {
                body = ("{\"url\":\"" + Files.at(path).toURI() + "\"}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.setExecutor(null);
        server.start();
    }
}
