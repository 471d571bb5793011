// Stand-in for the app's landscape file server, which can't be reached here. A small local HTTP
// server on 127.0.0.1 that serves landscape files from a folder: GET /l/<shortId>/<file> answers
// with <folder>/<shortId>/<file>, 404 when there is none. The folder is the system property
// `landscape.server.dir` (default: the "landscape_server" folder of the working directory).
// GET /api/showcase lists the folder as the showcase: each sub-folder holding a manifest
// (landscape.ywlj) is a landscape (its short id the folder name, its name and views from the
// manifest, its downloads the file requests answered for it); a "group" text file in it names its
// group (default "Landscapes"), a "premium" file marks it premium. Groups come in the order of
// their first landscape (folders sorted by name), each with an id made from its name; a group
// whose landscapes are all premium is premium. "version" is a hash of the listing.
package yo.lib.gl.stage.landscape.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

public final class LocalLandscapeServer {
    private static LocalLandscapeServer running;

    private final HttpServer server;
    /** Requests answered so far. */
    public volatile int requestCount;
    /** File requests answered per landscape (short id). */
    private final Map<String, Integer> downloads = new ConcurrentHashMap<>();

    private LocalLandscapeServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/l/", this::handle);
        server.createContext("/api/showcase", this::handleShowcase);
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
            downloads.merge(path.split("/")[0], 1, Integer::sum);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void handleShowcase(HttpExchange exchange) throws IOException {
        byte[] body = listShowcase(getRootDir()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String listShowcase(File root) throws IOException {
        File[] dirs = root.listFiles(f -> new File(f, "landscape.ywlj").isFile());
        if (dirs == null) dirs = new File[0];
        Arrays.sort(dirs);
        Map<String, List<String>> groups = new LinkedHashMap<>();
        Map<String, Boolean> groupPremium = new LinkedHashMap<>();
        for (File dir : dirs) {
            File groupFile = new File(dir, "group");
            String group = groupFile.isFile() ? new String(Files.readAllBytes(groupFile.toPath()), StandardCharsets.UTF_8).trim() : "Landscapes";
            boolean premium = new File(dir, "premium").isFile();
            JsonObject manifest = (JsonObject) Json.Default.parseToJsonElement(new String(Files.readAllBytes(new File(dir, "landscape.ywlj").toPath()), StandardCharsets.UTF_8));
            StringBuilder views = new StringBuilder();
            JsonElement viewList = manifest.get("views");
            if (viewList instanceof JsonArray) {
                for (JsonElement view : (JsonArray) viewList) {
                    JsonElement id = ((JsonObject) view).get("id");
                    if (id instanceof JsonPrimitive) views.append(views.length() == 0 ? "" : ",").append(quote(((JsonPrimitive) id).getContent()));
                }
            }
            JsonElement name = manifest.get("name");
            String landscape = "{\"id\":" + quote(dir.getName())
                    + ",\"name\":" + quote(name instanceof JsonPrimitive ? ((JsonPrimitive) name).getContent() : dir.getName())
                    + ",\"downloads\":" + downloads.getOrDefault(dir.getName(), 0)
                    + ",\"views\":[" + views + "]"
                    + (premium ? ",\"premium\":true" : "") + "}";
            groups.computeIfAbsent(group, g -> new ArrayList<>()).add(landscape);
            groupPremium.merge(group, premium, Boolean::logicalAnd);
        }
        StringBuilder list = new StringBuilder();
        for (Map.Entry<String, List<String>> group : groups.entrySet()) {
            int id = (group.getKey().hashCode() & 0x7fffffff) % 1000000;
            list.append(list.length() == 0 ? "" : ",").append("{\"id\":").append(id)
                    .append(",\"name\":").append(quote(group.getKey()))
                    .append(",\"premium\":").append(groupPremium.get(group.getKey()))
                    .append(",\"landscapes\":[").append(String.join(",", group.getValue())).append("]}");
        }
        String listing = "\"totalGroupCount\":" + groups.size() + ",\"groups\":[" + list + "]";
        return "{\"version\":\"" + Integer.toHexString(listing.hashCode()) + "\"," + listing + "}";
    }

    private static String quote(String s) {
        return JsonElementKt.JsonPrimitive(s).toString();
    }
}
