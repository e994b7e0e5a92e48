// Stand-in for the Map Browser backends (the maps one and the schematics one; the real servers can't be
// had here). A small working HTTP server with what the mod calls: GET /maps, GET /download/{id},
// GET /thumbnails/{file}, POST /upload. Entries, files and thumbnails live in its data folder.
// Usage: Backend PORT DATA_DIR [PORT DATA_DIR ...], each pair one backend on 127.0.0.1.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class Backend {
    private static final Gson GSON = new Gson();
    private final Path dataDir;
    private final Path index;
    private final JsonArray entries;
    private final HttpServer server;

    public Backend(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        this.index = dataDir.resolve("entries.json");
        Files.createDirectories(dataDir.resolve("files"));
        Files.createDirectories(dataDir.resolve("thumbnails"));
        entries = Files.exists(index) ? JsonParser.parseString(Files.readString(index)).getAsJsonArray() : new JsonArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/maps", this::list);
        server.createContext("/download/", this::download);
        server.createContext("/thumbnails/", this::thumbnail);
        server.createContext("/upload", this::upload);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        for (int i = 0; i + 1 < args.length; i += 2) {
            Backend backend = new Backend(Integer.parseInt(args[i]), Paths.get(args[i + 1]));
            System.out.println("Backend on http://127.0.0.1:" + backend.port() + " with data in " + args[i + 1]);
        }
    }

    /** GET /maps: newest first; page and per_page give one page with the total in X-Total-Count, limit caps the list. */
    private void list(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        JsonArray result = new JsonArray();
        synchronized (entries) {
            int from = 0;
            int to = entries.size();
            if (query.containsKey("per_page")) {
                int perPage = Integer.parseInt(query.get("per_page"));
                from = Math.min(to, (Integer.parseInt(query.getOrDefault("page", "1")) - 1) * perPage);
                to = Math.min(to, from + perPage);
                exchange.getResponseHeaders().add("X-Total-Count", String.valueOf(entries.size()));
            }
            if (query.containsKey("limit")) {
                to = Math.min(to, from + Integer.parseInt(query.get("limit")));
            }
            for (int i = from; i < to; i++) result.add(entries.get(i).deepCopy());
        }
        send(exchange, 200, "application/json", result.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** GET /download/{id}: the stored file, counting one download. */
    private void download(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/download/".length());
        JsonObject entry;
        synchronized (entries) {
            entry = find(id);
            if (entry != null) {
                entry.addProperty("downloads", entry.get("downloads").getAsLong() + 1);
                save();
            }
        }
        if (entry == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + entry.get("filename").getAsString() + "\"");
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(dataDir.resolve("files").resolve(id)));
    }

    /** GET /thumbnails/{id}.png: a stored thumbnail. */
    private void thumbnail(HttpExchange exchange) throws IOException {
        Path file = dataDir.resolve("thumbnails").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "image/png", Files.readAllBytes(file));
    }

    /** POST /upload: multipart form with name, description, author, tags, file and thumbnail. */
    private void upload(HttpExchange exchange) throws IOException {
        Map<String, Part> parts;
        try {
            parts = parseMultipart(exchange);
        } catch (IOException | RuntimeException e) {
            send(exchange, 400, "text/plain", ("Bad upload: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Part file = parts.get("file");
        for (String field : new String[] {"name", "description", "author"}) {
            if (!parts.containsKey(field) || parts.get(field).text().isBlank()) file = null;
        }
        if (file == null || file.filename() == null || file.data().length == 0) {
            send(exchange, 400, "text/plain", "name, description, author and file are required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String id = UUID.randomUUID().toString().substring(0, 8);
        JsonObject entry = new JsonObject();
        entry.addProperty("id", id);
        entry.addProperty("name", parts.get("name").text());
        entry.addProperty("description", parts.get("description").text());
        entry.addProperty("author", parts.get("author").text());
        entry.addProperty("filename", file.filename());
        entry.addProperty("uploadDate", Instant.now().toString());
        entry.addProperty("downloads", 0);
        if (parts.containsKey("tags")) {
            JsonArray tags = new JsonArray();
            Arrays.stream(parts.get("tags").text().split(",")).map(String::trim).filter(t -> !t.isEmpty()).forEach(tags::add);
            entry.add("tags", tags);
        }
        Files.write(dataDir.resolve("files").resolve(id), file.data());
        Part thumbnail = parts.get("thumbnail");
        if (thumbnail != null && thumbnail.data().length > 0) {
            Files.write(dataDir.resolve("thumbnails").resolve(id + ".png"), thumbnail.data());
            entry.addProperty("thumbnail", "/thumbnails/" + id + ".png");
        }
        synchronized (entries) {
            entries.asList().add(0, entry);
            save();
        }
        send(exchange, 200, "application/json", GSON.toJson(entry).getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject find(String id) {
        for (int i = 0; i < entries.size(); i++) {
            JsonObject entry = entries.get(i).getAsJsonObject();
            if (entry.get("id").getAsString().equals(id)) return entry;
        }
        return null;
    }

    private void save() throws IOException {
        Files.writeString(index, GSON.toJson(entries));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private record Part(String filename, byte[] data) {
        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** Splits a multipart/form-data body into its parts; a body cut short (no closing boundary) is refused. */
    private static Map<String, Part> parseMultipart(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) throw new IOException("not multipart/form-data");
        byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, Part> parts = new HashMap<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int from = start + delimiter.length;
            if (from + 1 < body.length && body[from] == '-' && body[from + 1] == '-') return parts;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
            int next = indexOf(body, delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, from, headersEnd - from, StandardCharsets.UTF_8);
            String name = attribute(headers, "name");
            parts.put(name, new Part(attribute(headers, "filename"), Arrays.copyOfRange(body, headersEnd + 4, next - 2)));
            start = next;
        }
        throw new IOException("body cut short");
    }

    private static String attribute(String headers, String key) {
        int at = headers.indexOf("; " + key + "=\"");
        if (at < 0) return null;
        int from = at + key.length() + 4;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        if (from < 0) return -1;
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
