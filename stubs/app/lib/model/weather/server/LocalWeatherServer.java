// Stand-in for the app's weather web server, which can't be reached here. A small local HTTP
// server on 127.0.0.1 that answers each weather request (?request=current|forecast|nowcasting
// &location=...[&provider][&station]) with a weather document in the format the app parses,
// computed from the location id (a chosen station's id for its current readings) and the time
// of the request (clouds, rain or snow of three intensities, and thunderstorms for some places and
// hours); ?request=stations&lat=..&lon=.. lists weather stations around a point.
package app.lib.model.weather.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class LocalWeatherServer {
    private static LocalWeatherServer running;

    private static final String[] CLOUDS = {"clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast"};
    private static final String[] INTENSITIES = {"light", "regular", "heavy"};
    private static final long HOUR = 3600 * 1000L;

    private final HttpServer server;
    /** Requests answered so far. */
    public volatile int requestCount;

    private LocalWeatherServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once per process and returns it. */
    public static synchronized LocalWeatherServer start() {
        if (running == null) {
            try {
                running = new LocalWeatherServer();
            } catch (IOException e) {
                throw new IllegalStateException("local weather server failed to start", e);
            }
        }
        return running;
    }

    public String getUrl() {
        return getOrigin() + "/weather";
    }

    /** The server's address without a path: the app's location server address when it is local. */
    public String getOrigin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        requestCount++;
        Map<String, String> q = parseQuery(exchange.getRequestURI().getRawQuery());
        String request = q.get("request");
        String location = q.get("location");
        int status = 200;
        String body;
        if ("stations".equals(request) && q.get("lat") != null && q.get("lon") != null) {
            body = stations(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")), System.currentTimeMillis());
        } else if (location == null || location.isEmpty() || !("current".equals(request) || "forecast".equals(request) || "nowcasting".equals(request))) {
            status = 400;
            body = "{\"error\":{\"id\":\"badRequest\",\"message\":\"request and location are required\"}}";
        } else {
            body = document(request, location, q.get("provider"), q.get("station"), System.currentTimeMillis());
            exchange.getResponseHeaders().add("Cache-Control", "max-age=" + ("forecast".equals(request) ? 3600 : 900));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The weather document for a request at time now. */
    static String document(String request, String location, String provider, String station, long now) {
        int seed = location.hashCode() & 0x7fffffff;
        if (provider == null) provider = "nowcasting".equals(request) ? "foreca-nowcasting" : "foreca";
        long updateTime = now - now % (10 * 60 * 1000L);
        StringBuilder sb = new StringBuilder("{");
        sb.append("\"serverTime\":\"").append(iso(now)).append("\",");
        sb.append("\"location\":{\"id\":\"").append(esc(location)).append("\",\"digest\":{\"value\":\"")
                .append(Integer.toHexString(seed)).append("\"}},");
        sb.append("\"weather\":{");
        sb.append("\"updateTime\":{\"value\":\"").append(iso(updateTime)).append("\"},");
        sb.append("\"provider\":{\"id\":\"").append(esc(provider)).append("\"}");
        if ("current".equals(request)) {
            String stationId = station != null ? station : "st" + (seed % 10000);
            sb.append(",\"station\":{\"id\":\"").append(esc(stationId)).append("\",\"name\":\"Station ")
                    .append(esc(stationId)).append("\",\"region\":\"Region ").append(seed % 100).append("\"},");
            // a chosen station reads its own weather, as the stations list gives it
            readings(sb, station != null ? station.hashCode() & 0x7fffffff : seed, updateTime);
            sb.append("}");
            sb.append(",\"nowcasting\":");
            intervals(sb, seed, updateTime, 15 * 60 * 1000L, 8);
        } else if ("forecast".equals(request)) {
            sb.append(",\"intervals\":");
            long start = updateTime - updateTime % HOUR;
            intervalArray(sb, seed, start, HOUR, 48);
            sb.append("}");
        } else {
            sb.append(",\"intervals\":");
            intervalArray(sb, seed, updateTime, 15 * 60 * 1000L, 8);
            sb.append("}");
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * The weather stations near a point (?request=stations&lat=..&lon=..): four stations placed
     * around it, each with its distance, provider and current temperature; the last one private,
     * the third one premium.
     */
    static String stations(double lat, double lon, long now) {
        StringBuilder sb = new StringBuilder("{\"stations\":[");
        for (int i = 0; i < 4; i++) {
            double dLat = 0.02 * (i + 1) * (i % 2 == 0 ? 1 : -1);
            double dLon = 0.015 * (i + 1);
            double sLat = lat + dLat;
            double sLon = lon + dLon;
            double km = 6371 * Math.sqrt(Math.pow(Math.toRadians(dLat), 2)
                    + Math.pow(Math.toRadians(dLon) * Math.cos(Math.toRadians(lat)), 2));
            String id = String.format(Locale.US, "%s%d_%d", i == 3 ? "pws" : "metar", i, (int) Math.abs(sLat * 1000 + sLon * 10));
            int seed = id.hashCode() & 0x7fffffff;
            float temperature = (seed % 30) - 5 + 5f * (float) Math.sin(((now / HOUR) % 24 - 9) / 24.0 * 2 * Math.PI);
            if (i > 0) sb.append(",");
            sb.append(String.format(Locale.US,
                    "{\"id\":\"%s\",\"name\":\"Station %d\",\"region\":\"Region %d\",\"address\":\"Street %d\","
                            + "\"provider\":\"%s\",\"lat\":%.5f,\"lon\":%.5f,\"distance\":%.2f,\"premium\":%b,"
                            + "\"private\":%b,\"temperature\":%.1f}",
                    id, i + 1, seed % 100, i + 1, i == 3 ? "pws" : "metar", sLat, sLon, km, i == 2, i == 3, temperature));
        }
        sb.append("]}");
        return sb.toString();
    }

    private static void intervals(StringBuilder sb, int seed, long start, long step, int count) {
        sb.append("{\"intervals\":");
        intervalArray(sb, seed, start, step, count);
        sb.append("}");
    }

    private static void intervalArray(StringBuilder sb, int seed, long start, long step, int count) {
        sb.append("[");
        for (int i = 0; i < count; i++) {
            long t = start + i * step;
            if (i > 0) sb.append(",");
            sb.append("{\"start\":\"").append(iso(t)).append("\",\"end\":\"").append(iso(t + step)).append("\",");
            readings(sb, seed, t);
            sb.append("}");
        }
        sb.append("]");
    }

    /**
     * Readings at time t: a daily temperature wave around a per-location mean, clouds turning every
     * 3 hours; under an overcast sky rain or snow falls in every other turn, its intensity (light,
     * regular, heavy) changing by the hour, and in every turn a warm rain comes as a heavy
     * thunderstorm at some places.
     */
    private static void readings(StringBuilder sb, int seed, long t) {
        long hours = t / HOUR;
        int hourOfDay = (int) (hours % 24);
        float temperature = (seed % 30) - 5 + 5f * (float) Math.sin((hourOfDay - 9) / 24.0 * 2 * Math.PI);
        int cloudIndex = (int) ((seed + hours / 3) % CLOUDS.length);
        String clouds = CLOUDS[cloudIndex];
        boolean falling = cloudIndex == 4 && ((seed + hours / 3) / CLOUDS.length) % 2 == 0;
        String mode = !falling ? "no" : temperature < 0 ? "snow" : "rain";
        boolean thunderstorm = "rain".equals(mode) && temperature >= 5 && (seed / 7 + hours / 3) % 2 == 0;
        String intensity = thunderstorm ? "heavy" : INTENSITIES[(int) ((seed / 7 + hours) % INTENSITIES.length)];
        int humidity = 50 + (int) ((seed + hours) % 45);
        float wind = 1 + ((seed >> 3) + hours) % 9;
        sb.append(String.format(Locale.US,
                "\"temperature\":{\"value\":%.1f},\"sky\":{\"clouds\":{\"value\":\"%s\"},\"precipitation\":{\"mode\":\"%s\"%s},"
                        + "\"thunderstorm\":{\"value\":\"%s\"}},"
                        + "\"wind\":{\"speed\":{\"value\":%.1f},\"direction\":{\"value\":%d}},\"humidity\":{\"value\":%d},"
                        + "\"pressure\":{\"value\":%d},\"visibility\":{\"value\":%d},\"ultraVioletIndex\":{\"value\":%d}",
                temperature, clouds, mode, falling ? ",\"intensity\":\"" + intensity + "\"" : "", thunderstorm ? "yes" : "no",
                wind, (seed + hours * 15) % 360, humidity, 1000 + seed % 25, falling ? 4000 : 10000,
                hourOfDay >= 10 && hourOfDay <= 15 ? 3 - cloudIndex / 2 : 0));
    }

    private static String iso(long t) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(t));
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }
}
