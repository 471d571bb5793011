// Stand-in for the app's app-data file server (downloadable art such as country flags), which
// can't be reached here. A small local HTTP server on 127.0.0.1: GET /flag/256/<cc>.png, cc being
// a two-letter country code, answers a 256x128 PNG of one solid colour worked out from the code
// (placeholder art); any other path answers 404.
package yo.lib.model.appdata.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class LocalAppdataServer {
    private static final Pattern FLAG = Pattern.compile("/flag/256/([a-z]{2})\\.png");
    private static LocalAppdataServer running;

    private final HttpServer server;
    /** Requests answered so far. */
    public volatile int requestCount;

    private LocalAppdataServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once per process and returns it. */
    public static synchronized LocalAppdataServer start() {
        if (running == null) {
            try {
                running = new LocalAppdataServer();
            } catch (IOException e) {
                throw new IllegalStateException("local app-data server failed to start", e);
            }
        }
        return running;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The colour (RGB) of the placeholder flag of that country code. */
    private static int flagColor(String countryCode) {
        return (countryCode.hashCode() * 0x9E3779B1) & 0xffffff;
    }

    private void handle(HttpExchange exchange) throws IOException {
        requestCount++;
        Matcher m = FLAG.matcher(exchange.getRequestURI().getPath());
        byte[] body;
        int status;
        if (m.matches()) {
            BufferedImage image = new BufferedImage(256, 128, BufferedImage.TYPE_INT_ARGB);
            int argb = 0xff000000 | flagColor(m.group(1));
            for (int y = 0; y < 128; y++) {
                for (int x = 0; x < 256; x++) {
                    image.setRGB(x, y, argb);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            status = 200;
            body = out.toByteArray();
        } else {
            status = 404;
            body = ("not found: " + exchange.getRequestURI().getPath()).getBytes();
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
