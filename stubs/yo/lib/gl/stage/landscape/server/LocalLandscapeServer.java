// Stand-in for the app's landscape file server, which can't be reached here. A small local HTTP
// server on 127.0.0.1 that serves landscape files from a folder: GET /l/<shortId>/<file> answers
// with <folder>/<shortId>/<file>, 404 when there is none. The folder is the system property
// `landscape.server.dir` (default: the "landscape_server" folder of the working directory).
package yo.lib.gl.stage.landscape.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class LocalLandscapeServer {
    private static LocalLandscapeServer running;

    private final HttpServer server;
    /** Requests answered so far. */
    public volatile int requestCount;

    private LocalLandscapeServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/l/", this::handle);
        server.start();
    }

    /** Starts the server once per process and returns it. */
    public static synchronized LocalLandscapeServer start() {
        if (running == null) {
            try {
                running = new LocalLandscapeServer();
            } catch (IOException e) {
                throw new IllegalStateException("local landscape server failed to start", e);
            }
        }
        return running;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static File getRootDir() {
        return new File(System.getProperty("landscape.server.dir", "landscape_server"));
    }

    private void handle(HttpExchange exchange) throws IOException {
        requestCount++;
        String path = exchange.getRequestURI().getPath().substring("/l/".length());
        File root = getRootDir().getCanonicalFile();
        File file = new File(root, path).getCanonicalFile();
        byte[] body;
        int status;
        if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
            status = 404;
            body = ("not found: " + path).getBytes();
        } else {
            status = 200;
            body = Files.readAllBytes(file.toPath());
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
