// Stand-in for the app's sky-detection server, which can't be reached here. A small local HTTP
// server on 127.0.0.1: POST /sky/detect takes a JPEG photo and finds its sky by itself (in each
// column, the bright or blue pixels going down from the top edge), answering
// {"mask": "/sky/mask/<n>.png"}, or {"error": "sky_not_found"} when under 1% of the photo is sky;
// GET /sky/mask/<n>.png gives that mask, a PNG of the photo's size, opaque white where the sky is
// and transparent elsewhere. SkyMaskTask reaches it when `sky.detection.server.url` is "local".
package app.sky.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class LocalSkyMaskServer {
    private static LocalSkyMaskServer running;

    private final HttpServer server;
    private final Map<String, byte[]> masks = new ConcurrentHashMap<>();
    /** Photos received for detection so far. */
    public volatile int detectCount;

    private LocalSkyMaskServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sky/detect", this::detect);
        server.createContext("/sky/mask/", this::mask);
        server.start();
    }

    /** Starts the server once per process and returns it. */
    public static synchronized LocalSkyMaskServer start() {
        if (running == null) {
            try {
                running = new LocalSkyMaskServer();
            } catch (IOException e) {
                throw new IllegalStateException("local sky detection server failed to start", e);
            }
        }
        return running;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void detect(HttpExchange exchange) throws IOException {
        detectCount++;
        BufferedImage photo = ImageIO.read(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
        if (photo == null) {
            answer(exchange, 400, "{\"error\":\"unknown_error\"}".getBytes());
            return;
        }
        int w = photo.getWidth();
        int h = photo.getHeight();
        BufferedImage mask = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        long skyPixels = 0;
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h && isSky(photo.getRGB(x, y)); y++) {
                mask.setRGB(x, y, 0xffffffff);
                skyPixels++;
            }
        }
        if (skyPixels * 100 < (long) w * h) {
            answer(exchange, 200, "{\"error\":\"sky_not_found\"}".getBytes());
            return;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(mask, "png", png);
        String name = masks.size() + 1 + ".png";
        masks.put(name, png.toByteArray());
        answer(exchange, 200, ("{\"mask\":\"/sky/mask/" + name + "\"}").getBytes());
    }

    /** Blue and not dark, or bright and grey (an overcast sky). */
    private static boolean isSky(int rgb) {
        int r = (rgb >> 16) & 255;
        int g = (rgb >> 8) & 255;
        int b = rgb & 255;
        int brightness = (r + g + b) / 3;
        boolean blue = b > r + 20 && b >= g && brightness > 80;
        boolean overcast = brightness > 190 && Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) < 40;
        return blue || overcast;
    }

    private void mask(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/sky/mask/".length());
        byte[] png = masks.get(name);
        if (png == null) {
            answer(exchange, 404, ("not found: " + name).getBytes());
        } else {
            answer(exchange, 200, png);
        }
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
