// Stands in for the app's user-content web server (user weather reports), which can't be reached
// here: a small HTTP server on this machine. It takes a report as form fields at
// POST /api/weather/report (400 when the form is empty) and lists the reports it took at
// GET /api/weather/reports. UgcWebClient uses start()'s server while the system property
// ugc.server.url is "local" (the default); a test may set the property to its own server's url().
package app.ugc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalUgcServer {
    private static LocalUgcServer running;

    private final HttpServer server;
    private final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());

    public LocalUgcServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/weather/report", this::takeReport);
        server.createContext("/api/weather/reports", this::listReports);
        server.start();
    }

    /** Starts the server once per process and returns it. */
    public static synchronized LocalUgcServer start() {
        if (running == null) {
            try {
                running = new LocalUgcServer();
            } catch (IOException e) {
                throw new IllegalStateException("local report server failed to start", e);
            }
        }
        return running;
    }

    /** The base URL to give the client, with a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public List<Map<String, String>> getReports() {
        return new ArrayList<>(reports);
    }

    public void stop() {
        server.stop(0);
    }

    private void takeReport(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"error\":\"method\"}");
            return;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            fields.put(key, value);
        }
        if (fields.isEmpty()) {
            answer(exchange, 400, "{\"error\":\"empty report\"}");
            return;
        }
        reports.add(fields);
        answer(exchange, 200, "{\"status\":\"ok\",\"count\":" + reports.size() + "}");
    }

    private void listReports(HttpExchange exchange) throws IOException {
        StringBuilder sb = new StringBuilder("[");
        synchronized (reports) {
            for (int i = 0; i < reports.size(); i++) {
                if (i > 0) sb.append(',');
                sb.append('{');
                int j = 0;
                for (Map.Entry<String, String> e : reports.get(i).entrySet()) {
                    if (j++ > 0) sb.append(',');
                    sb.append('"').append(e.getKey().replace("\"", "\\\"")).append("\":\"")
                            .append(e.getValue().replace("\"", "\\\"")).append('"');
                }
                sb.append('}');
            }
        }
        answer(exchange, 200, sb.append(']').toString());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
