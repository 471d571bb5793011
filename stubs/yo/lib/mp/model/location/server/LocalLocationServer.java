// Stand-in for the app's location web server, which can't be reached here. A small local HTTP
// server on 127.0.0.1 that answers "/location?lat=..&lon=.." with the nearest place of a small
// table of cities, and "/location?ip" with the place of the caller's address (a loopback caller
// gets the table's place picked by its port-free address hash). Answers {"location": {...}} in the
// location server's format.
package yo.lib.mp.model.location.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * start() lazily creates one shared instance, bound to an OS-chosen loopback port that getUrl()
 * reports, and every request bumps requestCount. Any query that names neither both coordinates nor
 * ip, or whose coordinates fail to parse, gets a 404 with an error id of notFound. The nearest
 * city is picked by squared degree distance, with longitude scaled by the cosine of the query
 * latitude.
 */
public final class LocalLocationServer {
    private static LocalLocationServer running;

    /** id, raw id (country id / place id), name, latitude, longitude */
    private static final Object[][] PLACES = {
            {"gn:2640729", "2635167/2640729", "Oxford", 51.75222, -1.25596},
            {"gn:2643743", "2635167/2643743", "London", 51.50853, -0.12574},
            {"gn:2988507", "3017382/2988507", "Paris", 48.85341, 2.3488},
            {"gn:5128581", "6252001/5128581", "New York", 40.71427, -74.00597},
            {"gn:524901", "2017370/524901", "Moscow", 55.75222, 37.61556},
            {"gn:1850147", "1861060/1850147", "Tokyo", 35.6895, 139.69171},
            {"gn:2147714", "2077456/2147714", "Sydney", -33.86785, 151.20732},
    };

    private final HttpServer server;
    public volatile int requestCount;

    private LocalLocationServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static synchronized LocalLocationServer start() {
        if (running == null) {
            try {
                running = new LocalLocationServer();
            } catch (IOException e) {
                throw new IllegalStateException("local location server failed to start", e);
            }
        }
        return running;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        requestCount++;
        String query = exchange.getRequestURI().getRawQuery();
        String lat = param(query, "lat");
        String lon = param(query, "lon");
        Object[] place = null;
        if (lat != null && lon != null) {
            try {
                place = nearest(Double.parseDouble(lat), Double.parseDouble(lon));
            } catch (NumberFormatException e) {
                place = null;
            }
        } else if (query != null && ("ip".equals(query) || query.startsWith("ip&"))) {
            String address = exchange.getRemoteAddress().getAddress().getHostAddress();
            place = PLACES[(address.hashCode() & 0x7fffffff) % PLACES.length];
        }
        int status = place == null ? 404 : 200;
        String body = place == null ? "{\"error\":{\"id\":\"notFound\"}}" : String.format(Locale.US,
                "{\"location\":{\"id\":\"%s\",\"rawId\":\"%s\",\"name\":\"%s\",\"displayName\":\"%s\",\"latitude\":%.5f,\"longitude\":%.5f}}",
                place[0], place[1], place[2], place[2], (Double) place[3], (Double) place[4]);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Object[] nearest(double lat, double lon) {
        Object[] best = null;
        double bestD = Double.MAX_VALUE;
        for (Object[] p : PLACES) {
            double dLat = (Double) p[3] - lat;
            double dLon = ((Double) p[4] - lon) * Math.cos(Math.toRadians(lat));
            double d = dLat * dLat + dLon * dLon;
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    private static String param(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0 && pair.substring(0, i).equals(name)) return pair.substring(i + 1);
        }
        return null;
    }
}
