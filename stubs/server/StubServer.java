// Stand-in for the app's data hosts and for the feed, cover and preview hosts that the data names:
// a static file server on this machine's loopback that serves the files of one folder, and 404
// for what the folder lacks.
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class StubServer {
    /** The port that the sample data in stubs/www names in its URLs. */
    public static final int SAMPLE_PORT = 8765;

    /** Serves dir on 127.0.0.1:port (0 takes a free port) and returns the server, started. */
    public static HttpServer serve(final File dir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File file = new File(dir, exchange.getRequestURI().getPath());
            boolean found = file.isFile() && file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
            byte[] body = found ? Files.readAllBytes(file.toPath()) : "not found".getBytes();
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
