/*
 * Stores a list of JSON objects in .schematic_cache.json, inside the schematics folder under the
 * game directory, and hands it back while the file is under an hour old. Age is taken from the
 * file's modification time, so each save restarts the hour. getCachedData deletes a stale file and
 * returns null on any read or parse failure. saveCacheData drops each object's downloadUrl before
 * writing, and clearCache removes the file outright.
 */
package com.dorrizo.mapbrowser;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Manages caching of schematic list data for 1 hour in the game directory's schematics folder
 */
@Environment(EnvType.CLIENT)
public class SchematicCacheManager {
    /**
     * 60 * 60 * 1000 = 3,600,000 ms; a file exactly this old still counts as fresh because
     * getCachedData tests with strictly greater than.
     */
    private static final long CACHE_DURATION_MS = 60 * 60 * 1000; // 1 hour
    private static final String CACHE_FILE_NAME = ".schematic_cache.json";
    
    @Environment(EnvType.CLIENT)
    public static class CacheData {
        public JsonArray data;
        /**
         * Epoch milliseconds taken from the cache file's last-modified time, not the moment it was
         * read.
         */
        public long timestamp;
        
        public CacheData(JsonArray data, long timestamp) {
            this.data = data;
            this.timestamp = timestamp;
        }
    }

    public static CacheData getCachedData() {
        try {
            File gameDir = FabricLoader.getInstance().getGameDir().toFile();
            File schematicsDir = new File(gameDir, "schematics");
            File cacheFile = new File(schematicsDir, CACHE_FILE_NAME);
            
            if (!cacheFile.exists()) {
                return null;
            }
            
            long lastModified = cacheFile.lastModified();
            long now = System.currentTimeMillis();

            // For example, a file written at t and read at t + 3,600,001 ms is deleted and
            // reported as missing.
            if (now - lastModified > CACHE_DURATION_MS) {
                cacheFile.delete();
                return null;
            }

            // Decoded with the platform default charset, the same one saveCacheData's getBytes
            // uses.
            String content = new String(Files.readAllBytes(cacheFile.toPath()));
            // A file whose top-level JSON is not an array throws here and ends in the catch,
            // returning null.
            JsonArray cachedData = JsonParser.parseString(content).getAsJsonArray();

            return new CacheData(cachedData, lastModified);
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveCacheData(JsonArray data) {
        try {
            File gameDir = FabricLoader.getInstance().getGameDir().toFile();
            File schematicsDir = new File(gameDir, "schematics");
            // Creates the folder so the write below has a directory to land in on a first run.
            schematicsDir.mkdirs();

            JsonArray cacheData = new JsonArray();
            for (int i = 0; i < data.size(); i++) {
                // Each element must be a JSON object for getAsJsonObject to succeed.
                JsonObject obj = data.get(i).getAsJsonObject();
                obj.remove("downloadUrl");
                cacheData.add(obj);
            }

            File cacheFile = new File(schematicsDir, CACHE_FILE_NAME);
            Files.write(cacheFile.toPath(), cacheData.toString().getBytes());
        } catch (IOException e) {
        }
    }
    
    /**
     * Clear the cache (called when user manually refreshes)
     */
    public static void clearCache() {
        try {
            File gameDir = FabricLoader.getInstance().getGameDir().toFile();
            File schematicsDir = new File(gameDir, "schematics");
            File cacheFile = new File(schematicsDir, CACHE_FILE_NAME);
            
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
        } catch (Exception e) {
        }
    }
}
