// Stand-in for the app's update server (a server that can't be had here): serves one file over
// HTTP on loopback, honouring a single "Range: bytes=N-" request header with 206 Partial Content.
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public final class UpdateServer implements AutoCloseable {
    private final HttpServer server;
    private final byte[] body;
    /** The Range header of the last request, or null. */
    public volatile String lastRange;

    public UpdateServer(Path file) throws IOException {
        this.body = Files.readAllBytes(file);
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            lastRange = range;
            int start = 0;
            if (range != null && range.matches("bytes=\\d+-")) {
                start = Integer.parseInt(range.substring(6, range.length() - 1));
            }
            byte[] part = start > 0 && start < body.length ? Arrays.copyOfRange(body, start, body.length) : body;
            if (part != body) {
                exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (body.length - 1) + "/" + body.length);
            }
            exchange.sendResponseHeaders(part != body ? 206 : 200, part.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(part);
            }
        });
        server.start();
    }

    /** http://127.0.0.1:<port>/<name> */
    public String urlFor(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
