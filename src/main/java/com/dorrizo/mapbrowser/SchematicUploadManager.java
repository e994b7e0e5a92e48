/*
 * Sends a schematic file with its name, description, author and tags to the backend's upload
 * endpoint as a multipart POST, on a new thread so the caller returns at once. Progress and
 * outcome are shown as toasts, which showToast hands to the client's own thread through execute. A
 * reply other than HTTP 200 is thrown as an IOException, so it is handled like any other
 * exception: logged, shown with its message and reported through onFailure. onSuccess runs only
 * after a 200, and both callbacks run on the upload thread.
 */
package com.dorrizo.mapbrowser;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_370;

/**
 * Handles uploading schematic files to the backend
 */
@Environment(EnvType.CLIENT)
public class SchematicUploadManager {

    /**
     * Uploads a schematic file to the backend
     * @param file The schematic file to upload
     * @param tags The schematic's tags, sent comma-separated
     * @param onSuccess Callback when upload succeeds
     * @param onFailure Callback when upload fails
     */
    public static void uploadSchematic(File file, String name, String description, String author, List<String> tags, Runnable onSuccess, Runnable onFailure) {
        new Thread(() -> {
            class_310 client = class_310.method_1551();
            try {
                showToast(client, "Uploading...", "Sending " + name);

                // LinkedHashMap iterates in insertion order, so the text fields keep the order
                // name, description, author, tags.
                Map<String, String> fields = new LinkedHashMap<>();
                fields.put("name", name);
                fields.put("description", description);
                fields.put("author", author);
                // An empty list sends an empty string, and a list of "castle" and "medieval" sends
                // "castle,medieval".
                fields.put("tags", String.join(",", tags));
                int responseCode = MapUploadManager.postMultipart(SchematicDownloadManager.BACKEND_URL + "/upload",
                        fields, Map.of("file", file.toPath()), null, null);
                if (responseCode != 200) {
                    throw new IOException("Upload failed: HTTP " + responseCode);
                }

                showToast(client, "Upload Complete", "Uploaded " + name);
                if (onSuccess != null) {
                    onSuccess.run();
                }
            } catch (Exception e) {
                System.out.println("[UploadManager] Upload error: " + e.getMessage());
                e.printStackTrace();
                // getMessage may be null, as for an exception created without text, so a fixed
                // text takes its place on the toast.
                showToast(client, "Upload Failed", e.getMessage() != null ? e.getMessage() : "Unknown error");
                if (onFailure != null) {
                    onFailure.run();
                }
            }
        }, "Schematic-Upload-Thread").start();
    }

    private static void showToast(class_310 client, String title, String message) {
        client.execute(() -> client.method_1566().method_1999(
            class_370.method_29047(client,
                class_370.class_9037.field_47588,
                class_2561.method_43470(title),
                class_2561.method_43470(message))
        ));
    }
}
