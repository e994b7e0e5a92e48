/*
 * Collects a name, author and description for one save folder, starts a background upload through
 * MapUploadManager, and shows an animated progress bar until it finishes. Initialization builds
 * the inputs and three buttons, and the per-tick method switches between an idle state (inputs
 * enabled, Upload enabled only when all three are non-blank) and an uploading state that eases the
 * displayed percentage. onConfirm validates and sanitizes the text, then launches the upload with
 * a progress callback posted to the client thread and a completion callback that toasts the result
 * and clears the shared upload fields. Rendering draws its own boxes, text and caret under the
 * widgets, then the progress bar.
 */
package com.dorrizo.mapbrowser.screen;

import com.dorrizo.mapbrowser.MapUploadManager;

import java.nio.file.Path;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_370;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class ConfirmUploadScreen extends class_437 {
    private final MapBrowserScreen parentScreen;
    private final Path saveDir;
    private class_342 nameField;
    private class_342 authorField;
    private class_342 descField;
    private class_4185 uploadButton;
    private class_4185 abortButton;
    private String validationMessage = null;
    /**
     * Written by the progress callback, read by tick and render; any negative value hides the bar.
     */
    private volatile int uploadProgress = -1; // -1 = no progress, 0..100 when active (target)
    private volatile int displayUploadProgress = -1; // animated displayed value
    /**
     * Set in onConfirm and cleared in the completion callback; the same flag object is handed to
     * the upload so the abort button can raise it.
     */
    private AtomicBoolean uploadCancelled = null;
    private Future<?> uploadFuture = null;

    public ConfirmUploadScreen(MapBrowserScreen parent, Path saveDir) {
        super(class_2561.method_43470("Upload map"));
        this.parentScreen = parent;
        this.saveDir = saveDir;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // ensure no stale buttons remain when re-initializing this screen
        this.method_37067();
        int cx = this.field_22789 / 2;
        int y = 40;
        // Preload name with folder name (best-effort)
        String defaultName = saveDir.getFileName().toString();
        nameField = new class_342(this.field_22793, cx - 140, y, 280, 20, class_2561.method_43470("Name"));
        nameField.method_1852(defaultName);
        nameField.method_47404(class_2561.method_43470("Map name"));
        this.method_25429(nameField);
        y += 26;

        // Author field (preload with system username as default)
        authorField = new class_342(this.field_22793, cx - 140, y, 280, 20, class_2561.method_43470("Author"));
        // Falls back to "player" when the user.name property is absent.
        authorField.method_1852(System.getProperty("user.name", "player"));
        authorField.method_47404(class_2561.method_43470("Author name"));
        this.method_25429(authorField);
        y += 26;

        descField = new class_342(this.field_22793, cx - 140, y, 280, 40, class_2561.method_43470("Description"));
        // Limits the description to 256 characters.
        descField.method_1880(256);
        descField.method_47404(class_2561.method_43470("Short description (required)"));
        this.method_25429(descField);
        y += 48;

    this.method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), b -> {
                // if an upload is running, block cancelling the dialog
                if (uploadFuture != null && !uploadFuture.isDone()) return;
                this.field_22787.method_1507(parentScreen);
            }).method_46434(cx - 150, this.field_22790 - 40, 120, 20).method_46431());

    this.abortButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Cancel upload"), b -> {
                // Only raises the shared flag; the completion callback later checks it to choose
                // the "Upload canceled" toast.
                if (uploadCancelled != null) uploadCancelled.set(true);
                b.field_22763 = false; // disable until the upload aborts
            }).method_46434(cx - 10, this.field_22790 - 40, 120, 20).method_46431());
    // Tick and render show it only while an upload is running.
    this.abortButton.field_22764 = false; // hidden by default
    this.uploadButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Upload"), b -> onConfirm()).method_46434(cx + 30, this.field_22790 - 40, 120, 20).method_46431());
        // Starts disabled; tick enables it once name, author and description are all non-blank.
        uploadButton.field_22763 = false;
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Upload state is inferred solely from the future, not from uploadProgress.
        boolean uploading = uploadFuture != null && !uploadFuture.isDone();
        if (uploading) {
            // disable inputs while uploading
            nameField.method_1888(false);
            authorField.method_1888(false);
            descField.method_1888(false);
            uploadButton.field_22763 = false;
            // show abort button in place of upload
            abortButton.field_22764 = true;
            // advance displayUploadProgress smoothly toward uploadProgress
            if (displayUploadProgress < 0) displayUploadProgress = 0;
            if (displayUploadProgress < uploadProgress) {
                int diff = uploadProgress - displayUploadProgress;
                // approach the target a fraction of the remaining distance
                displayUploadProgress += Math.max(1, diff / 6);
            } else if (displayUploadProgress > uploadProgress) {
                // if target moved back, snap to it
                displayUploadProgress = uploadProgress;
            }
            // Returning here keeps the inputs disabled and skips the readiness check below.
            return;
        }
        boolean ready = !nameField.method_1882().trim().isEmpty() && !authorField.method_1882().trim().isEmpty() && !descField.method_1882().trim().isEmpty();
        uploadButton.field_22763 = ready;
        abortButton.field_22764 = false;
        nameField.method_1888(true);
        authorField.method_1888(true);
        descField.method_1888(true);
        // reset display progress when idle
        displayUploadProgress = -1;
        // The error text stays only while all fields are filled, so clearing a field removes it.
        if (!ready) validationMessage = null;
    }

    private void onConfirm() {
        // Name and author are sanitized, the description is sent as typed; trimmed non-empty input
        // stays non-empty after sanitizing.
        String name = sanitize(nameField.method_1882().trim());
        String author = sanitize(authorField.method_1882().trim());
        String desc = descField.method_1882().trim();
        if (name.isEmpty() || author.isEmpty() || desc.isEmpty()) {
            validationMessage = "Name, author and description are required";
            // Also echoes the message as a chat line.
            class_310.method_1551().field_1724.method_7353(class_2561.method_43470(validationMessage), false);
            // show an in-game toast so the error is visible even when scrolled
            class_310.method_1551().method_1566().method_1999(new class_370(class_370.class_9037.field_47588, class_2561.method_43470("Upload failed"), class_2561.method_43470(validationMessage)));
            uploadButton.field_22763 = false;
            return;
        }
    // start upload in background (non-blocking)
    uploadCancelled = new AtomicBoolean(false);
    // Setting 0 makes render draw the bar at once, before any progress arrives.
    uploadProgress = 0;
    // disable buttons while uploading
    uploadButton.field_22763 = false;
    abortButton.field_22764 = true;
    uploadFuture = MapUploadManager.uploadSaveWithProgress(class_310.method_1551(), saveDir, name, desc, author, (sent, total) -> {
        // schedule UI update on the main thread
        class_310.method_1551().execute(() -> {
            if (total > 0) {
                // Rounds to a percent capped at 100: 512 of 2048 sent gives 25; a non-positive
                // total leaves the value unchanged.
                uploadProgress = (int) Math.min(100, Math.round((sent * 100.0) / total));
            }
        });
    }, uploadCancelled, success -> {
        // completion callback
        if (success) {
            class_310.method_1551().method_1566().method_1999(new class_370(class_370.class_9037.field_47584, class_2561.method_43470("Upload complete"), class_2561.method_43470(name)));
            // Refreshes the parent's listing so the new map can appear.
            parentScreen.loadFeaturedMaps();
        } else {
            if (uploadCancelled != null && uploadCancelled.get()) {
                class_310.method_1551().method_1566().method_1999(new class_370(class_370.class_9037.field_47588, class_2561.method_43470("Upload canceled"), class_2561.method_43470(name)));
            } else {
                class_310.method_1551().method_1566().method_1999(new class_370(class_370.class_9037.field_47588, class_2561.method_43470("Upload failed"), class_2561.method_43470("See log")));
            }
        }
        // reset progress state
        uploadProgress = -1;
        displayUploadProgress = -1;
        uploadCancelled = null;
        uploadFuture = null;
    });
    // stay on the confirm screen so the progress and "Cancel upload" show, and toast the start
    class_310.method_1551().method_1566().method_1999(new class_370(class_370.class_9037.field_47588, class_2561.method_43470("Uploading..."), class_2561.method_43470(name)));
    }

    private static String sanitize(String s) {
        // Each run of characters outside letters, digits, space, underscore, dot and hyphen
        // becomes one underscore: "Cool/Map: v2!" becomes "Cool_Map_ v2_".
        return s.replaceAll("[^A-Za-z0-9 _.-]+", "_");
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // render our background via the configured Minecraft window size here
        try {
            // clear and render full-screen background to guarantee we cover the whole window
            context.method_71278();
            // If background drawing throws, either catch fills the screen with a dark colour
            // instead.
            super.method_25420(context, mouseX, mouseY, delta);
        } catch (IllegalStateException e) {
            // still draw a background color as best-effort fallback
            context.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF101010);
        } catch (Throwable ignored) {
            // fallback: draw a dark full-screen rect
            context.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF101010);
        }

        // Draw simple field backgrounds BEFORE text so borders/fill are underneath
        int fx = this.field_22789 / 2 - 140;
        // These coordinates repeat the init layout (centre minus 140, top 40, 26-pixel steps) so
        // the boxes sit behind the inputs.
        int fy = 40;
        // Name box
        context.method_25294(fx - 4, fy - 4, fx + 280 + 4, fy + 20 + 4, 0xFF222222);
        context.method_51738(fx - 4, fx + 280 + 4, fy - 4, 0xFF444444);
        // Draw label and any existing text for Name
        context.method_51433(this.field_22793, "Name", fx, fy - 12, 0xFFFFFFFF, false);
        String ntext = this.nameField.method_1882();
        if (ntext != null && !ntext.isEmpty()) {
            context.method_51433(this.field_22793, ntext, fx + 4, fy + 4, 0xFFFFFFFF, false);
        }
        if (this.nameField.method_25370()) {
            // Clamps the cursor index to the text length so substring cannot throw.
            int caret = Math.max(0, Math.min(this.nameField.method_1882().length(), this.nameField.method_1881()));
            String before = this.nameField.method_1882().substring(0, caret);
            // The caret x is the pixel width of the text before the cursor, so a cursor after "ab"
            // sits at fx + 4 plus that width.
            int cxOff = fx + 4 + this.field_22793.method_1727(before);
            context.method_25294(cxOff, fy + 4, cxOff + 1, fy + 16, 0xFFFFFFFF);
        }
        fy += 26;
        // Author box background
        context.method_25294(fx - 4, fy - 4, fx + 280 + 4, fy + 20 + 4, 0xFF222222);
        context.method_51738(fx - 4, fx + 280 + 4, fy - 4, 0xFF444444);
        context.method_51433(this.field_22793, "Author", fx, fy - 12, 0xFFBFBFBF, false);
        String atext = this.authorField.method_1882();
        if (atext != null && !atext.isEmpty()) {
            context.method_51433(this.field_22793, atext, fx + 4, fy + 4, 0xFFFFFFFF, false);
        }
        if (this.authorField.method_25370()) {
            int caret = Math.max(0, Math.min(this.authorField.method_1882().length(), this.authorField.method_1881()));
            String before = this.authorField.method_1882().substring(0, caret);
            int cxOff = fx + 4 + this.field_22793.method_1727(before);
            context.method_25294(cxOff, fy + 4, cxOff + 1, fy + 16, 0xFFFFFFFF);
        }
        fy += 26;
        // Description box background (height larger)
        context.method_25294(fx - 4, fy - 4, fx + 280 + 4, fy + 40 + 4, 0xFF222222);
        context.method_51738(fx - 4, fx + 280 + 4, fy - 4, 0xFF444444);
        context.method_51433(this.field_22793, "Description", fx, fy - 12, 0xFF9E9E9E, false);
        String dtext = this.descField.method_1882();
        if (dtext != null && !dtext.isEmpty()) {
            // draw the description text on a single line
            context.method_51433(this.field_22793, dtext, fx + 4, fy + 6, 0xFFFFFFFF, false);
        }
        if (this.descField.method_25370()) {
            int caret = Math.max(0, Math.min(this.descField.method_1882().length(), this.descField.method_1881()));
            String before = this.descField.method_1882().substring(0, caret);
            int cxOff = fx + 4 + this.field_22793.method_1727(before);
            context.method_25294(cxOff, fy + 6, cxOff + 1, fy + 28, 0xFFFFFFFF);
        }
        // Widgets render after the custom boxes, so they appear on top.
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 8, 0xFFFFC050);
        if (uploadProgress >= 0) {
            int barW = 280;
            int bx = fx;
            // The description box starts at fy and is 40 tall, so +46 places the bar just below
            // it.
            int by = fy + 46;
            // background
            context.method_25294(bx - 4, by - 4, bx + barW + 4, by + 14 + 4, 0xFF222222);
            context.method_51738(bx - 4, bx + barW + 4, by - 4, 0xFF444444);
            // Prefers the eased value and falls back to the raw target when no animation has
            // started.
            int pct = displayUploadProgress >= 0 ? displayUploadProgress : uploadProgress;
            // Fill width is the percent of 280 pixels: 25 gives 70.
            int fillW = Math.round(((float)pct / 100.0f) * barW);
            context.method_25294(bx, by, bx + fillW, by + 14, 0xFF66AA66);
            context.method_25294(bx + fillW, by, bx + barW, by + 14, 0xFF2B2B2B);
            // draw percentage text centered
            String pctText = (displayUploadProgress >= 0 ? displayUploadProgress : uploadProgress) + "%";
            context.method_27534(this.field_22793, class_2561.method_43470(pctText), bx + barW / 2, by + 2, 0xFFFFFFFF);
            // make sure abort button is visible while uploading
            abortButton.field_22764 = true;
        }
        // show validation message near description, but shift down if progress bar is present
        if (validationMessage != null && !validationMessage.isEmpty()) {
            // Shifted down 20 pixels when the bar is visible so the two don't overlap.
            context.method_27534(this.field_22793, class_2561.method_43470(validationMessage), this.field_22789 / 2, fy + 46 + (uploadProgress >= 0 ? 20 : 0), 0xFFFF2222);
        }
    }
}
