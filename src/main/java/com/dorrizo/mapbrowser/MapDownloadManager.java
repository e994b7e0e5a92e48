/*
 * Downloads a map archive over HTTP on a background thread and saves it as a zip in the game's
 * saves folder. It checks the zip against limits on size, entry count and compression ratio, then
 * extracts it into a folder named after the sanitized map id, rejecting absolute, parent-relative
 * and blocked-extension entries first. After extraction it flattens a single nested world folder,
 * optionally empties the datapacks folder, and deletes blocked files at the world root. Progress
 * reaches the player as chat messages and toasts, all posted through mc.execute. isDownloaded uses
 * the same id sanitizing to check whether that target folder exists.
 */
package com.dorrizo.mapbrowser;

import com.dorrizo.mapbrowser.api.MapData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_370;

@Environment(EnvType.CLIENT)
public class MapDownloadManager {
    /**
     * Computed in int arithmetic and then widened: 150 MiB is 157,286,400 bytes, compared against
     * the running byte count while the body streams to disk.
     */
    private static final long MAX_DOWNLOAD_SIZE = 150 * 1024 * 1024;
    /**
     * 524,288,000 bytes, summed over the bytes each entry actually decompresses to, across the
     * whole archive.
     */
    private static final long MAX_UNCOMPRESSED_SIZE = 500 * 1024 * 1024;
    private static final int MAX_ZIP_ENTRIES = 10000;
    /**
     * Cumulative decompressed bytes divided by the zip's size on disk; a 2 MB zip fails once more
     * than 200 MB have been expanded.
     */
    private static final double MAX_COMPRESSION_RATIO = 100;
    
    /**
     * Mutable and public, read once per download after extraction; when true, every item inside
     * the world's datapacks folder is deleted.
     */
    public static boolean REMOVE_DATAPACKS = true;

    /**
     * Matched as lower-case suffixes by isSafeFileName, against full entry paths inside the zip
     * and against file names at the world root.
     */
    private static final Set<String> BLOCKED_EXTENSIONS = new HashSet<>();
    static {
        BLOCKED_EXTENSIONS.add(".exe");
        BLOCKED_EXTENSIONS.add(".bat");
        BLOCKED_EXTENSIONS.add(".cmd");
        BLOCKED_EXTENSIONS.add(".ps1");
        BLOCKED_EXTENSIONS.add(".sh");
        BLOCKED_EXTENSIONS.add(".dll");
        BLOCKED_EXTENSIONS.add(".so");
        BLOCKED_EXTENSIONS.add(".jar");
        BLOCKED_EXTENSIONS.add(".class");
        BLOCKED_EXTENSIONS.add(".scr");
        BLOCKED_EXTENSIONS.add(".vbs");
        BLOCKED_EXTENSIONS.add(".js");
        BLOCKED_EXTENSIONS.add(".msi");
        BLOCKED_EXTENSIONS.add(".app");
        BLOCKED_EXTENSIONS.add(".deb");
        BLOCKED_EXTENSIONS.add(".rpm");
    }

    /**
     * Returns at once; all work runs on a new thread named MapDownloadThread, so errors can only
     * surface as chat messages and the stack trace printed by the outer catch.
     */
    public static void downloadMap(MapData map) {
        new Thread(() -> {
            try {
                // Also covers a null map, so callers may pass one; the message is the same for
                // every missing-URL case.
                if (map == null || map.downloadUrl == null || map.downloadUrl.isEmpty() || !map.downloadAvailable) {
                    sendMessage("Download not available: file is not present on the server. Try re-uploading or contact the server admin.");
                    return;
                }
                var client = HttpClient.newBuilder()
                    .followRedirects(HttpClient.Redirect.ALWAYS)
                    .build();
                var request = HttpRequest.newBuilder()
                    .uri(URI.create(map.downloadUrl))
                    .GET()
                    .build();
                // The body is exposed as a stream, so nothing is buffered before the status check
                // and the size limit below applies while reading.
                var response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
                if (response.statusCode() != 200) {
                    if (response.statusCode() == 404) {
                        sendMessage("Download failed: file not found on server (404). Try re-uploading or contact the server admin.");
                    } else {
                        String body = "";
                        try (var is = response.body()) {
                            // Reads only what is available without blocking, capped at 4096 bytes,
                            // so the snippet may be empty even when the server sent a body; it is
                            // decoded with the platform charset.
                            byte[] b = is.readNBytes(Math.min(4096, Math.max(0, is.available())));
                            body = new String(b);
                        } catch (Exception ignored) {}
                        sendMessage("Download failed: HTTP " + response.statusCode() + (body.isEmpty() ? "" : " \u2014 " + body));
                    }
                    return;
                }
                var mc = class_310.method_1551();
                Path savesDir = mc.field_1697.toPath().resolve("saves");
                java.nio.file.Files.createDirectories(savesDir);
                // Every character outside letters, digits, dot, underscore and hyphen becomes an
                // underscore, e.g. "my map/v2" becomes "my_map_v2"; a null id throws and ends in
                // the outer catch.
                String safeName = map.id.replaceAll("[^a-zA-Z0-9._-]", "_");
                Path savesBase = savesDir.normalize();
                Path worldTarget = savesBase.resolve(safeName).normalize();
                // Dots survive sanitizing, so an id of ".." normalizes outside saves and "."
                // equals saves itself; both are refused here before anything is written.
                if (!worldTarget.startsWith(savesBase) || worldTarget.equals(savesBase)) {
                    sendMessage("Download failed: invalid map id");
                    return;
                }
                String fileName = safeName + ".zip";
                // The zip sits beside the world folder in saves; newOutputStream truncates any
                // existing file of the same name.
                Path outPath = savesDir.resolve(fileName);
                long downloadedSize = 0;
                try (InputStream in = response.body(); OutputStream out = java.nio.file.Files.newOutputStream(outPath)) {
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = in.read(buffer)) != -1) {
                        downloadedSize += bytesRead;
                        // The limit is checked before each write, so the partial file is deleted
                        // as soon as the running total passes 150 MiB.
                        if (downloadedSize > MAX_DOWNLOAD_SIZE) {
                            java.nio.file.Files.deleteIfExists(outPath);
                            sendMessage("Download failed: file too large (max 150MB)");
                            return;
                        }
                        out.write(buffer, 0, bytesRead);
                    }
                }
                // Integer division, so a download under 1 MiB is reported as 0MB.
                sendMessage("Downloaded: " + fileName + " (" + (downloadedSize / 1024 / 1024) + "MB)");
                try {
                    // The whole archive is read and measured before a single entry is extracted;
                    // on failure only the zip needs deleting.
                    validateZipSafety(outPath);
                } catch (IOException e) {
                    java.nio.file.Files.deleteIfExists(outPath);
                    sendMessage("Security check failed: " + e.getMessage());
                    return;
                }
                Path extractDir = savesDir.resolve(safeName);
                java.nio.file.Files.createDirectories(extractDir);
                try {
                    extractZipSafely(outPath, extractDir);
                } catch (IOException e) {
                    try {
                        // The walk includes extractDir itself, so the folder and everything under
                        // it is removed, not just files from this archive.
                        try (var paths = java.nio.file.Files.walk(extractDir)) {
                            // Reverse path order puts children before their parents, so each
                            // directory is already empty when it is deleted.
                            paths.sorted((a,b)->b.compareTo(a))
                                .forEach(p -> {
                                    try { java.nio.file.Files.deleteIfExists(p); } catch (Exception ignored) {}
                                });
                        }
                    } catch (Exception ignored) {}
                    java.nio.file.Files.deleteIfExists(outPath);
                    String errorMsg = e.getMessage();
                    sendMessage("Download failed: " + errorMsg);
                    // Both rejection messages from extractZipSafely start with "Download blocked",
                    // so only those get a toast in addition to the chat line.
                    if (errorMsg != null && errorMsg.contains("blocked")) {
                        mc.execute(() -> {
                            mc.method_1566().method_1999(
                                new class_370(
                                    class_370.class_9037.field_47588,
                                    class_2561.method_43470("Download Blocked"),
                                    class_2561.method_43470(errorMsg)
                                )
                            );
                        });
                    }
                    return;
                }
                sendMessage("Extracted to: " + extractDir.toString());
                // If the world was zipped inside a single subfolder, move its contents up to the extraction root
                try {
                    // Flattening is attempted only when the extraction root has no level.dat of
                    // its own.
                    if (!java.nio.file.Files.exists(extractDir.resolve("level.dat"))) {
                        Path nestedDir = null;
                        Path[] subDirs;
                        try (var entries = java.nio.file.Files.list(extractDir)) {
                            subDirs = entries
                                .filter(java.nio.file.Files::isDirectory)
                                .toArray(Path[]::new);
                        }
                        // Exactly one qualifying subfolder is required: with a second level.dat or
                        // icon.png candidate, nestedDir resets to null and nothing moves; with
                        // none, nothing moves either.
                        for (Path subDir : subDirs) {
                            if (java.nio.file.Files.exists(subDir.resolve("level.dat")) || 
                                java.nio.file.Files.exists(subDir.resolve("icon.png"))) {
                                if (nestedDir == null) {
                                    nestedDir = subDir;
                                } else {
                                    nestedDir = null;
                                    break;
                                }
                            }
                        }
                        if (nestedDir != null) {
                            Path worldDir = nestedDir;
                            sendMessage("Fixing nested structure: moving from " + worldDir.getFileName() + " to root");
                            try (var paths = java.nio.file.Files.walk(worldDir)) {
                                paths.filter(java.nio.file.Files::isRegularFile)
                                    .forEach(source -> {
                                        // Paths keep their layout relative to the nested folder,
                                        // e.g. World/region/r.0.0.mca lands at
                                        // extractDir/region/r.0.0.mca, replacing any file already
                                        // there.
                                        Path relative = worldDir.relativize(source);
                                        Path target = extractDir.resolve(relative);
                                        try {
                                            java.nio.file.Files.createDirectories(target.getParent());
                                            java.nio.file.Files.move(source, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                                        } catch (IOException e) {
                                            // forEach cannot throw a checked exception, so the
                                            // failure is wrapped and escapes the stream to the
                                            // catch below.
                                            throw new java.io.UncheckedIOException(e);
                                        }
                                    });
                            }
                            // After the moves only empty directories remain under the nested
                            // folder, and the reverse order deletes them bottom-up.
                            try (var paths = java.nio.file.Files.walk(worldDir)) {
                                paths.sorted((a,b)->b.compareTo(a))
                                    .forEach(path -> {
                                        try { java.nio.file.Files.deleteIfExists(path); } catch (Exception ignored) {}
                                    });
                            }
                        }
                    }
                } catch (Exception e) {
                    // Only the zip is removed here; files already extracted or moved stay in the
                    // saves folder.
                    java.nio.file.Files.deleteIfExists(outPath);
                    sendMessage("Download failed: could not fix nested structure - " + e.getMessage());
                    return;
                }
                if (REMOVE_DATAPACKS) {
                    try {
                        removeDatapacks(extractDir);
                    } catch (IOException e) {
                        sendMessage("Warning: Could not remove datapacks - " + e.getMessage());
                    }
                }
                // This throws both for a missing level.dat plus region folder and after deleting
                // root files, but either case is only a warning; the success toast still follows.
                try {
                    validateAndCleanWorld(extractDir);
                } catch (IOException e) {
                    sendMessage("Warning: " + e.getMessage());
                }
                mc.execute(() -> {
                    mc.method_1566().method_1999(
                        new class_370(
                            class_370.class_9037.field_47584,
                            class_2561.method_43470("Map Download Complete"),
                            class_2561.method_43470("Extracted to: " + safeName)
                        )
                    );
                });
                // Reached only on the full success path; each early return that follows a download
                // deletes the zip itself.
                java.nio.file.Files.deleteIfExists(outPath);
            } catch (Exception e) {
                e.printStackTrace();
                sendMessage("Download error: " + e.getMessage());
            }
        }, "MapDownloadThread").start();
    }
    
    /**
     * Can be called from the download thread because the chat line is posted through mc.execute;
     * it is dropped when there is no client or when field_1724 is null at the moment it runs.
     */
    private static void sendMessage(String msg) {
        var mc = class_310.method_1551();
        if (mc != null) {
            mc.execute(() -> {
                if (mc.field_1724 != null) {
                    mc.field_1724.method_7353(class_2561.method_43470(msg), false);
                }
            });
        }
    }
    
    /**
     * Expands every entry to count real bytes, since declared entry sizes can be missing or false,
     * and throws with a reason the caller shows to the player.
     */
    private static void validateZipSafety(Path zipPath) throws IOException {
        long totalUncompressed = 0;
        int entryCount = 0;
        long zipSize = java.nio.file.Files.size(zipPath);
        byte[] buffer = new byte[8192];
        try (var zis = new java.util.zip.ZipInputStream(java.nio.file.Files.newInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                entryCount++;
                // Count what the entry really expands to: its declared size may be unknown or false
                long size = 0;
                int bytesRead;
                // The limit is tested before each read, so counting overshoots by at most one
                // buffer (8192 bytes) before the check below throws.
                while (totalUncompressed + size <= MAX_UNCOMPRESSED_SIZE && (bytesRead = zis.read(buffer)) != -1) {
                    size += bytesRead;
                }
                if (size > 0) totalUncompressed += size;
                // Checked after the entry is read, so the 10,001st entry triggers the failure.
                if (entryCount > MAX_ZIP_ENTRIES) {
                    throw new IOException("ZIP has too many entries (" + entryCount + " > " + MAX_ZIP_ENTRIES + ")");
                }
                if (totalUncompressed > MAX_UNCOMPRESSED_SIZE) {
                    throw new IOException("ZIP uncompressed size exceeds limit (" + (totalUncompressed / 1024 / 1024) + "MB > " + (MAX_UNCOMPRESSED_SIZE / 1024 / 1024) + "MB)");
                }
                // The ratio uses running totals, so a zip can pass early entries and fail later
                // once enough data has expanded.
                if (zipSize > 0 && totalUncompressed > 0) {
                    double ratio = (double) totalUncompressed / zipSize;
                    if (ratio > MAX_COMPRESSION_RATIO) {
                        throw new IOException("Suspicious compression ratio: " + String.format("%.1f", ratio) + ":1 (possible zip bomb)");
                    }
                }
                // Skips any unread remainder of an entry whose reading stopped early at the size
                // cap.
                zis.closeEntry();
            }
        }
        MapBrowser.LOGGER.info("ZIP validation passed: {} entries, {}MB uncompressed", entryCount, totalUncompressed / 1024 / 1024);
    }
    
    private static boolean isSafeFileName(String name) {
        // Lower-casing makes the check case-insensitive: "Tools/Run.BAT" is blocked, while
        // "script.jsx" passes because it does not end in ".js".
        String lower = name.toLowerCase();
        for (String ext : BLOCKED_EXTENSIONS) {
            if (lower.endsWith(ext)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Uses two passes over the zip: the first only inspects names and collects every problem, and
     * nothing is written unless the whole list is clean.
     */
    private static void extractZipSafely(Path zipPath, Path destDir) throws IOException {
        java.util.List<String> dangerousFiles = new java.util.ArrayList<>();
        java.util.List<String> pathTraversalAttempts = new java.util.ArrayList<>();
        
        try (var scanZis = new java.util.zip.ZipInputStream(java.nio.file.Files.newInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = scanZis.getNextEntry()) != null) {
                String name = entry.getName();
                // Rejects names rooted with a slash or backslash and Windows drive prefixes such
                // as "C:".
                if (name.startsWith("/") || name.startsWith("\\") || name.matches("^[A-Za-z]:.*")) {
                    pathTraversalAttempts.add(name);
                } else if (name.contains("..")) {
                    pathTraversalAttempts.add(name);
                } else if (!isSafeFileName(name)) {
                    dangerousFiles.add(name);
                } else {
                    // Final containment check after normalizing, for names the prefix tests above
                    // did not catch.
                    Path targetPath = destDir.resolve(name).normalize();
                    if (!targetPath.startsWith(destDir)) {
                        pathTraversalAttempts.add(name);
                    }
                }
                scanZis.closeEntry();
            }
        }
        
        // Dangerous files are reported ahead of traversal names; only three are listed, so five
        // bad names read "a, b, c and 2 more".
        if (!dangerousFiles.isEmpty()) {
            String fileList = String.join(", ", dangerousFiles.size() > 3 ? dangerousFiles.subList(0, 3) : dangerousFiles);
            if (dangerousFiles.size() > 3) fileList += " and " + (dangerousFiles.size() - 3) + " more";
            MapBrowser.LOGGER.error("Download blocked: dangerous files found: {}", fileList);
            throw new IOException("Download blocked: dangerous file(s) found: " + fileList);
        }
        
        if (!pathTraversalAttempts.isEmpty()) {
            String fileList = String.join(", ", pathTraversalAttempts.size() > 3 ? pathTraversalAttempts.subList(0, 3) : pathTraversalAttempts);
            if (pathTraversalAttempts.size() > 3) fileList += " and " + (pathTraversalAttempts.size() - 3) + " more";
            MapBrowser.LOGGER.error("Download blocked: path traversal attempts found: {}", fileList);
            throw new IOException("Download blocked: malicious path(s) detected: " + fileList);
        }
        
        try (var zis = new java.util.zip.ZipInputStream(java.nio.file.Files.newInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                String name = entry.getName();
                // Relies on the first pass having accepted every name, so targets stay inside
                // destDir.
                Path targetPath = destDir.resolve(name).normalize();
                if (entry.isDirectory()) {
                    java.nio.file.Files.createDirectories(targetPath);
                } else {
                    // Entries can appear without their parent directory entries, so parents are
                    // created for each file.
                    java.nio.file.Files.createDirectories(targetPath.getParent());
                    try (var out = java.nio.file.Files.newOutputStream(targetPath)) {
                        // Copies only the current entry's data; an existing file at the target is
                        // overwritten.
                        zis.transferTo(out);
                    }
                }
                zis.closeEntry();
            }
        }
    }
    
    /**
     * Deletes every top-level item in datapacks recursively but keeps the folder itself; a missing
     * folder or a plain file with that name is a no-op.
     */
    private static void removeDatapacks(Path worldDir) throws IOException {
        Path datapacksDir = worldDir.resolve("datapacks");
        if (!java.nio.file.Files.exists(datapacksDir) || !java.nio.file.Files.isDirectory(datapacksDir)) {
            return;
        }
        int removed = 0;
        try (var entries = java.nio.file.Files.list(datapacksDir)) {
            Path[] toDelete = entries.toArray(Path[]::new);
            for (Path entry : toDelete) {
                try {
                    if (java.nio.file.Files.isDirectory(entry)) {
                        try (var walk = java.nio.file.Files.walk(entry)) {
                            // Reverse path order deletes contents before their directories; a
                            // failure here is only logged, so the item can still be counted as
                            // removed while partly left on disk.
                            walk.sorted((a, b) -> b.compareTo(a))
                                .forEach(p -> {
                                    try {
                                        java.nio.file.Files.deleteIfExists(p);
                                    } catch (Exception e) {
                                        MapBrowser.LOGGER.warn("Failed to delete datapack content: {}", p, e);
                                    }
                                });
                        }
                    } else {
                        java.nio.file.Files.deleteIfExists(entry);
                    }
                    removed++;
                } catch (Exception e) {
                    MapBrowser.LOGGER.warn("Failed to delete datapack entry: {}", entry, e);
                }
            }
        }
        if (removed > 0) {
            MapBrowser.LOGGER.info("Removed {} item(s) from datapacks folder", removed);
            sendMessage("Removed " + removed + " item(s) from datapacks for security");
        }
    }
    
    /**
     * Only regular files directly in the world root are checked; subfolders are left as they are.
     */
    private static void validateAndCleanWorld(Path worldDir) throws IOException {
        boolean hasLevelDat = java.nio.file.Files.exists(worldDir.resolve("level.dat"));
        boolean hasRegionFolder = java.nio.file.Files.isDirectory(worldDir.resolve("region"));
        // A world passes with either level.dat or a region folder, not necessarily both.
        if (!hasLevelDat && !hasRegionFolder) {
            throw new IOException("Invalid world structure - missing level.dat and region folder");
        }
        int cleaned = 0;
        try (var files = java.nio.file.Files.list(worldDir)) {
            Path[] toCheck = files
                .filter(java.nio.file.Files::isRegularFile)
                .toArray(Path[]::new);
            for (Path file : toCheck) {
                String name = file.getFileName().toString();
                if (!isSafeFileName(name)) {
                    try {
                        // delete rather than deleteIfExists, so a file that has vanished raises an
                        // error that is logged and not counted.
                        java.nio.file.Files.delete(file);
                        cleaned++;
                        MapBrowser.LOGGER.warn("Removed suspicious file from world root: {}", name);
                    } catch (Exception e) {
                        MapBrowser.LOGGER.error("Failed to delete suspicious file: {}", name, e);
                    }
                }
            }
        }
        if (cleaned > 0) {
            // Thrown after cleanup so the caller shows the count as a warning; nothing extracted
            // is rolled back.
            throw new IOException("Removed " + cleaned + " suspicious file(s) from world");
        }
    }

    /**
     * Reports true whenever the sanitized folder exists under saves, whatever it contains, using
     * the same renaming rule as downloadMap so both resolve to the same folder.
     */
    public static boolean isDownloaded(MapData map) {
        if (map == null) return false;
        var mc = class_310.method_1551();
        Path savesDir = mc.field_1697.toPath().resolve("saves");
        String safeName = map.id.replaceAll("[^a-zA-Z0-9._-]", "_");
        Path extractDir = savesDir.resolve(safeName);
        return java.nio.file.Files.exists(extractDir) && java.nio.file.Files.isDirectory(extractDir);
    }
}
