/*
 * Fetches one schematic by id from the backend on a background thread and writes it into a
 * schematics folder under the client's directory, capped at 15 MB. The backend base URL is fixed
 * once at class load and is also used by the browser screen. Progress, success and failure
 * messages are queued through client.execute. The optional callbacks run on the download thread
 * itself.
 */
package com.dorrizo.mapbrowser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_370;

/**
 * Handles downloading schematic files from the backend
 */
@Environment(EnvType.CLIENT)
public class SchematicDownloadManager {
    static final String BACKEND_URL;
    /**
     * 15 * 1024 * 1024 = 15,728,640 bytes, checked against the Content-Length header and again
     * against the bytes actually read.
     */
    private static final long MAX_DOWNLOAD_SIZE = 15 * 1024 * 1024; // 15MB

    static {
        String p = System.getProperty("mapbrowser.schematicsBackendUrl");
        String e = System.getenv("MAPBROWSER_SCHEMATICS_BACKEND_URL");
        // A system property wins over the environment variable, which wins over the built-in
        // default.
        BACKEND_URL = (p != null ? p : (e != null ? e : "https://schematics-backend.example"));
    }
    
    /**
     * Downloads a schematic file from the backend
     * @param schematicId The schematic ID to download
     * @param schematicName The name of the schematic (for display and as the default file name)
     * @param onSuccess Callback when download succeeds
     * @param onFailure Callback when download fails
     */
    public static void downloadSchematic(String schematicId, String schematicName, Runnable onSuccess, Runnable onFailure) {
        new Thread(() -> {
            try {
                class_310 client = class_310.method_1551();

                // This code runs off the client thread, so the notice is queued through execute
                // instead of being shown directly.
                client.execute(() -> {
                    client.method_1566().method_1999(
                        class_370.method_29047(client,
                            class_370.class_9037.field_47588,
                            class_2561.method_43470("Downloading..."),
                            class_2561.method_43470("Fetching " + schematicName))
                    );
                });

                String downloadUrl = BACKEND_URL + "/download/" + schematicId;
                URL url = new URL(downloadUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setInstanceFollowRedirects(true);
                conn.setRequestMethod("GET");
                
                int responseCode = conn.getResponseCode();
                
                // Follow one remaining redirect manually
                if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || 
                    responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                    // HttpURLConnection does not follow redirects that change protocol, such as
                    // http to https, so a 301 or 302 can still arrive here. Only one more hop is
                    // tried, on a fresh connection with default settings.
                    String redirectUrl = conn.getHeaderField("Location");
                    conn = (HttpURLConnection) new URL(redirectUrl).openConnection();
                    responseCode = conn.getResponseCode();
                }
                
                if (responseCode != 200) {
                    throw new IOException("Download failed: HTTP " + responseCode);
                }
                
                // An unknown length is -1 and passes this check; the read loop below still
                // enforces the cap.
                long contentLength = conn.getContentLengthLong();
                if (contentLength > MAX_DOWNLOAD_SIZE) {
                    throw new IOException("File too large: " + contentLength + " bytes");
                }
                
                String fileName = schematicName;
                String contentDisposition = conn.getHeaderField("Content-Disposition");
                if (contentDisposition != null && contentDisposition.contains("filename=")) {
                    // Takes everything after filename= and strips quotes; e.g. attachment;
                    // filename="house.litematic" gives house.litematic.
                    String[] parts = contentDisposition.split("filename=");
                    if (parts.length > 1) {
                        fileName = parts[1].replace("\"", "").trim();
                    }
                } else {
                    // Try to get file extension from URL or default to .schem
                    String urlPath = conn.getURL().getPath();
                    if (urlPath.endsWith(".schem") || urlPath.endsWith(".litematic") || urlPath.endsWith(".nbt")) {
                        String ext = urlPath.substring(urlPath.lastIndexOf('.'));
                        if (!fileName.endsWith(ext)) {
                            fileName += ext;
                        }
                    } else if (!fileName.contains(".")) {
                        fileName += ".schem";
                    }
                }
                
                // Sanitize filename
                fileName = fileName.replaceAll("[^a-zA-Z0-9._-]", "_");
                
                // Create schematics directory
                Path gameDir = client.field_1697.toPath();
                Path schematicsDir = gameDir.resolve("schematics");
                // createDirectories also creates any missing parent directories.
                if (!Files.exists(schematicsDir)) {
                    Files.createDirectories(schematicsDir);
                }
                
                // fileName was reduced above to letters, digits, '.', '_' and '-', so e.g. My
                // House/v2 becomes My_House_v2 and cannot name a subdirectory.
                Path outputPath = schematicsDir.resolve(fileName);

                // TRUNCATE_EXISTING replaces an earlier file of the same name instead of appending
                // to it.
                try (InputStream in = conn.getInputStream();
                     OutputStream out = Files.newOutputStream(outputPath,
                             StandardOpenOption.CREATE,
                             StandardOpenOption.TRUNCATE_EXISTING)) {
                    
                    byte[] buffer = new byte[8192];
                    long totalRead = 0;
                    int bytesRead;
                    
                    while ((bytesRead = in.read(buffer)) != -1) {
                        totalRead += bytesRead;
                        
                        // The running total is checked before each write, so the abort happens
                        // before the chunk that crosses the cap is written.
                        if (totalRead > MAX_DOWNLOAD_SIZE) {
                            throw new IOException("File exceeded max size during download");
                        }
                        
                        out.write(buffer, 0, bytesRead);
                    }
                } catch (IOException e) {
                    // A partial file is removed on any I/O failure, including the size abort,
                    // before the error is rethrown to the outer catch.
                    Files.deleteIfExists(outputPath);
                    throw e;
                }

                String finalFileName = fileName;
                client.execute(() -> {
                    client.method_1566().method_1999(
                        class_370.method_29047(client,
                            class_370.class_9037.field_47588,
                            class_2561.method_43470("Download Complete"),
                            class_2561.method_43470("Saved to schematics/" + finalFileName))
                    );
                });
                
                // onSuccess runs on the download thread, possibly before the queued Download
                // Complete message is shown.
                if (onSuccess != null) {
                    onSuccess.run();
                }
                
            } catch (Exception e) {
                System.out.println("[DownloadManager] Download error: " + e.getMessage());
                e.printStackTrace();

                // Failures are logged, then shown with the exception message or Unknown error, and
                // onFailure also runs on this thread.
                class_310 client = class_310.method_1551();
                client.execute(() -> {
                    client.method_1566().method_1999(
                        class_370.method_29047(client,
                            class_370.class_9037.field_47588,
                            class_2561.method_43470("Download Failed"),
                            class_2561.method_43470(e.getMessage() != null ? e.getMessage() : "Unknown error"))
                    );
                });
                
                if (onFailure != null) {
                    onFailure.run();
                }
            }
        }, "Schematic-Download-Thread").start();
    }
}
