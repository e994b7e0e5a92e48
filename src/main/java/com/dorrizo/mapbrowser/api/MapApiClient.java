/*
 * Fetches map listings from an HTTP backend and turns each JSON object into a MapData. searchMaps
 * downloads the full list and filters it locally, while getMapsPage asks the backend for one page
 * and reads the total from a response header. Both run off the caller's thread via
 * CompletableFuture, share one HttpClient and Gson, and use parseBackendMap for field mapping.
 * Errors are logged and become empty results rather than failed futures.
 */
package com.dorrizo.mapbrowser.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapApiClient {
    private static final Logger LOGGER = LoggerFactory.getLogger("MapBrowser");
    /**
     * Resolved once in the static block below; every request URL and every relative thumbnail or
     * download path is built from it.
     */
    public static final String BACKEND_URL;
    private static final Gson gson = new Gson();
    private static final HttpClient httpClient = HttpClient.newHttpClient();
    
    static {
        String p = System.getProperty("mapbrowser.backendUrl");
        String e = System.getenv("MAPBROWSER_BACKEND_URL");
        // A JVM system property wins over the environment variable, and the built-in default
        // applies only when both are absent.
        BACKEND_URL = (p != null ? p : (e != null ? e : "https://mapbrowser-backend.example"));
    }
    
    /**
     * Filtering happens here, not on the server: an entry matches when its name, description or
     * author contains the query, ignoring case, and a null or empty query keeps every entry.
     */
    public static CompletableFuture<List<MapData>> searchMaps(String query) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String url = BACKEND_URL + "/maps";
                HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("User-Agent", "MapBrowser-Mod/1.0")
                    .GET()
                    .build();
                
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                
                if (response.statusCode() == 200) {
                    JsonArray arr = gson.fromJson(response.body(), JsonArray.class);
                    List<MapData> maps = new ArrayList<>();
                    
                    for (int i = 0; i < arr.size(); i++) {
                        JsonObject obj = arr.get(i).getAsJsonObject();
                        if (query == null || query.isEmpty() || 
                            obj.get("name").getAsString().toLowerCase().contains(query.toLowerCase()) ||
                            obj.get("description").getAsString().toLowerCase().contains(query.toLowerCase()) ||
                            obj.get("author").getAsString().toLowerCase().contains(query.toLowerCase())) {
                            maps.add(parseBackendMap(obj));
                        }
                    }
                    return maps;
                }
            } catch (Exception e) {
                LOGGER.error("Failed to search maps", e);
            }
            // A non-200 status, a network error, or an entry without name, description or author
            // all lead to this empty list, so callers cannot tell failure from no matches.
            return new ArrayList<>();
        });
    }
    
    /**
     * An empty query disables the filter, so this returns the full list.
     */
    public static CompletableFuture<List<MapData>> getFeaturedMaps() {
        return searchMaps("");
    }

    /**
     * totalCount is the server's count across all pages when it sends one, otherwise the size of
     * this page.
     */
    public static class MapPage {
        public final List<MapData> maps;
        public final int totalCount;
        public MapPage(List<MapData> maps, int totalCount) { this.maps = maps; this.totalCount = totalCount; }
    }

    public static CompletableFuture<MapPage> getMapsPage(int page, int perPage, String query) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // page is clamped to at least 1 and per_page to 1..200, so page 0 with perPage 500
                // requests page=1&per_page=200.
                String url = BACKEND_URL + "/maps?page=" + Math.max(1, page) + "&per_page=" + Math.max(1, Math.min(200, perPage));
                if (query != null && !query.isBlank()) url += "&q=" + URLEncoder.encode(query, StandardCharsets.UTF_8);
                HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("User-Agent", "MapBrowser-Mod/1.0")
                    .GET()
                    .build();
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() == 200) {
                    int total = -1;
                    // A missing or non-numeric X-Total-Count leaves total at -1, which the check
                    // below replaces with the page size.
                    try { String hdr = response.headers().firstValue("X-Total-Count").orElse(""); if (!hdr.isEmpty()) total = Integer.parseInt(hdr); } catch (Throwable ignore) {}
                    JsonArray arr = gson.fromJson(response.body(), JsonArray.class);
                    List<MapData> maps = new ArrayList<>();
                    for (int i = 0; i < arr.size(); i++) {
                        JsonObject obj = arr.get(i).getAsJsonObject();
                        maps.add(parseBackendMap(obj));
                    }
                    if (total < 0) total = maps.size();
                    return new MapPage(maps, total);
                }
            } catch (Exception e) { LOGGER.error("Failed to fetch maps page", e); }
            // Failures resolve to an empty page with total 0 instead of completing the future
            // exceptionally.
            return new MapPage(new ArrayList<>(), 0);
        });
    }

    /**
     * id, name, description and author are read unconditionally; other fields fall back to empty
     * strings, zero or false.
     */
    private static MapData parseBackendMap(JsonObject obj) {
        String id = obj.get("id").getAsString();
        String name = obj.get("name").getAsString();
        String description = obj.get("description").getAsString();
        String author = obj.get("author").getAsString();
        String filename = obj.has("filename") && !obj.get("filename").isJsonNull() ? obj.get("filename").getAsString() : "";
        String downloadUrl = "";
        // Prefer an explicit downloadUrl, then externalUrl, then the backend download endpoint for uploaded files
        if (obj.has("downloadUrl") && !obj.get("downloadUrl").isJsonNull()) {
            downloadUrl = obj.get("downloadUrl").getAsString();
        } else if (obj.has("externalUrl") && !obj.get("externalUrl").isJsonNull()) {
            downloadUrl = obj.get("externalUrl").getAsString();
        } else if (!filename.isEmpty()) {
            downloadUrl = BACKEND_URL + "/download/" + id;
        }
        String thumbnailUrl = "";
        if (obj.has("thumbnail") && !obj.get("thumbnail").isJsonNull()) {
            String t = obj.get("thumbnail").getAsString();
            if (t != null && !t.isEmpty()) {
                // Absolute URLs pass through; a relative path gets exactly one joining slash, so
                // 'thumbs/a.png' and '/thumbs/a.png' both become BACKEND_URL + '/thumbs/a.png'.
                thumbnailUrl = t.startsWith("http://") || t.startsWith("https://") ? t : (BACKEND_URL + (t.startsWith("/") ? t : ("/" + t)));
                // Append a cache-busting version derived from the upload date
                if (obj.has("uploadDate") && !obj.get("uploadDate").isJsonNull()) {
                    String d = obj.get("uploadDate").getAsString();
                    // The same uploadDate always yields the same v value, so the URL changes only
                    // when the upload date does.
                    thumbnailUrl += ("?v=" + Math.abs(d.hashCode()));
                }
            }
        }
        // The upload date doubles as the version string.
        String version = obj.has("uploadDate") ? obj.get("uploadDate").getAsString() : "";
        long downloads = obj.has("downloads") ? obj.get("downloads").getAsLong() : 0;
        double rating = 0.0;
        // An explicit flag wins; otherwise only a filename or an externalUrl marks the map
        // downloadable, and a downloadUrl alone does not.
        boolean downloadAvailable = obj.has("downloadAvailable") ? obj.get("downloadAvailable").getAsBoolean() : (!filename.isEmpty() || (obj.has("externalUrl") && !obj.get("externalUrl").isJsonNull()));
        return new MapData(id, name, description, author, downloadUrl, thumbnailUrl, version, downloads, rating, downloadAvailable);
    }
}
