/*
 * Presents a paged, searchable list of schematic metadata from a backend, with tag toggles, a
 * Download button per visible entry, and Upload, Refresh, Donate and Back buttons. method_25426
 * builds every widget from the current scrollOffset, selectedTags and filteredSchematics. Each
 * change to those is followed by method_41843, so the widgets are built again from the new state.
 * loadSchematics fills schematics on its own thread, from SchematicCacheManager or over HTTP, then
 * hands the parsed list to the client through field_22787.execute, where filterSchematics derives
 * filteredSchematics. method_25394 draws the text for the same visible slice the buttons were
 * placed for, using the same layout numbers.
 */
package com.dorrizo.mapbrowser;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_370;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class SchematicBrowserScreen extends class_437 {
    /**
     * Reuses the base URL resolved once in SchematicDownloadManager, so listing and downloading go
     * to the same host.
     */
    private static final String BACKEND_URL = SchematicDownloadManager.BACKEND_URL;
    private static final int PADDING = 10;
    private static final int BUTTON_HEIGHT = 20;
    private final class_437 parent;
    private class_342 searchBox;
    /**
     * Full parsed list from the last load; filteredSchematics is only ever reassigned by
     * filterSchematics, which derives it from this list.
     */
    private List<SchematicEntry> schematics = new ArrayList<>();
    private List<SchematicEntry> filteredSchematics = new ArrayList<>();
    /**
     * Index of the first entry shown; init and render both start their row loops here, and every
     * change keeps it at zero or above.
     */
    private int scrollOffset = 0;
    private static final String[] AVAILABLE_TAGS = {"building", "farm", "house", "redstone", "decoration", "castle", "modern", "medieval", "uncategorised"};
    /**
     * Tags currently toggled on; an entry carrying any one of them passes the tag part of
     * filterSchematics.
     */
    private Set<String> selectedTags = new HashSet<>();
    /**
     * Set while a loader thread is running; it stops init from starting a second load and makes
     * render show Loading... in the centre.
     */
    private boolean loading = false;

    public SchematicBrowserScreen(class_437 parent) {
        super(class_2561.method_43470("Schematic Browser"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Init runs again on every rebuild, so the old box's text is read before the box is
        // replaced and then written into the new one; otherwise each tag click or page change
        // would clear the query.
        String query = this.searchBox != null ? this.searchBox.method_1882() : "";
        this.searchBox = new class_342(this.field_22793, PADDING, PADDING, 200, BUTTON_HEIGHT, class_2561.method_43470("Search"));
        this.searchBox.method_47404(class_2561.method_43470("Search schematics..."));
        this.searchBox.method_1852(query);
        this.searchBox.method_1863(this::onSearchChanged);
        this.method_25429(this.searchBox);

        // Width kept free on the right for the action buttons; render uses the same 130 so text
        // and buttons line up.
        int rightPanelWidth = 130; 

        int tagX = PADDING;
        int tagY = 40;
        int maxTagX = this.field_22789 - rightPanelWidth - PADDING;

        for (String tag : AVAILABLE_TAGS) {
            // Each tag button is its label width plus 10, capped at 80 pixels; e.g. a 50-pixel
            // label gives a 60-pixel button.
            int tagWidth = Math.min(this.field_22793.method_1727(tag) + 10, 80);

            // Wraps to a row 25 pixels lower when the button would cross into the right panel; the
            // tagX != PADDING check keeps the first button of a row in place even if it alone is
            // too wide, so no row is left empty.
            if (tagX + tagWidth > maxTagX && tagX != PADDING) {
                tagX = PADDING;
                tagY += 25;
            }

            // Selected tags get a check-mark prefix; a click toggles membership, refilters and
            // rebuilds, which recreates every label with the new state.
            class_4185 tagButton = class_4185.method_46430(class_2561.method_43470(selectedTags.contains(tag) ? "✓ " + tag : tag), button -> {
                        if (selectedTags.contains(tag)) {
                            selectedTags.remove(tag);
                        } else {
                            selectedTags.add(tag);
                        }
                        this.filterSchematics();
                        this.method_41843();
                    })
                    .method_46434(tagX, tagY, tagWidth, BUTTON_HEIGHT)
                    .method_46431();
            this.method_37063(tagButton);
            tagX += tagWidth + 5;
        }

        // With a 480-pixel-high screen the list area is 480-100-50 = 330 pixels, giving 330/60 = 5
        // rows; Math.max keeps at least one row.
        int listY = 100;
        int itemHeight = 60;
        int listHeight = this.field_22790 - listY - 50;
        int visibleItems = Math.max(1, listHeight / itemHeight);
        int listWidth = this.field_22789 - rightPanelWidth - 20;

        // Only the visible slice gets Download buttons, each 15 pixels into its row and 75 from
        // the list's right edge. The lambda captures its own entry, and the null callbacks mean
        // nothing else runs after the download.
        for (int i = this.scrollOffset; i < Math.min(this.scrollOffset + visibleItems, this.filteredSchematics.size()); i++) {
            SchematicEntry entry = this.filteredSchematics.get(i);
            int y = listY + ((i - this.scrollOffset) * itemHeight);

            int btnX = PADDING + listWidth - 75; 
            int btnY = y + 15;

            class_4185 downloadButton = class_4185.method_46430(class_2561.method_43470("Download"), button -> 
                            SchematicDownloadManager.downloadSchematic(entry.id, entry.name, null, null)
                    )
                    .method_46434(btnX, btnY, 70, BUTTON_HEIGHT)
                    .method_46431();
            downloadButton.field_22763 = true;
            this.method_37063(downloadButton);
        }

        int rightX = this.field_22789 - rightPanelWidth;
        int rightBtnWidth = rightPanelWidth - PADDING;

        int navBtnY = this.field_22790 - PADDING - BUTTON_HEIGHT - 25;

        int maxScroll = Math.max(0, this.filteredSchematics.size() - 1);

        // canPrev and canNext are fixed when the buttons are built; every page change rebuilds, so
        // they match the current offset, and they also set each button's field_22763.
        boolean canPrev = this.scrollOffset > 0;
        class_4185 prevButton = class_4185.method_46430(class_2561.method_43470("< Prev"), button -> {
            if (canPrev) {
                // Moves back one full page but not below zero; e.g. offset 3 with 5 visible goes
                // to 0.
                this.scrollOffset = Math.max(0, this.scrollOffset - visibleItems);
                this.method_41843();
            }
        }).method_46434(PADDING, navBtnY, 50, BUTTON_HEIGHT).method_46431();
        prevButton.field_22763 = canPrev;
        this.method_37063(prevButton);

        // Next is enabled only while entries remain past this page; e.g. 12 entries, 5 visible and
        // offset 5 gives 10 < 12, so a page starting at 10 is offered.
        boolean canNext = (this.scrollOffset + visibleItems) < this.filteredSchematics.size();
        class_4185 nextButton = class_4185.method_46430(class_2561.method_43470("Next >"), button -> {
            if (canNext) {
                this.scrollOffset = Math.min(maxScroll, this.scrollOffset + visibleItems);
                this.method_41843();
            }
        }).method_46434(PADDING + 55, navBtnY, 50, BUTTON_HEIGHT).method_46431();
        nextButton.field_22763 = canNext;
        this.method_37063(nextButton);

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Upload Schematic"), button -> 
                        this.field_22787.method_1507(new SchematicUploadScreen(this))
                )
                .method_46434(rightX, PADDING, rightBtnWidth, BUTTON_HEIGHT).method_46431());
        
        // Clearing the cache first makes loadSchematics miss it and fetch from the network.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Refresh"), button -> {
                    SchematicCacheManager.clearCache();
                    loadSchematics();
                })
                .method_46434(rightX, PADDING + 25, rightBtnWidth, BUTTON_HEIGHT).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Donate"), button ->
                        class_156.method_668().method_670("https://donate.example/support")
                )
                .method_46434(rightX, PADDING + 50, rightBtnWidth, BUTTON_HEIGHT).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Back"), button -> 
                        this.field_22787.method_1507(this.parent)
                )
                .method_46434(rightX, this.field_22790 - PADDING - BUTTON_HEIGHT, rightBtnWidth, BUTTON_HEIGHT).method_46431());

        // Starts a load only when nothing is loaded and none is running, so rebuilds from paging
        // or filtering normally reuse the list.
        if (this.schematics.isEmpty() && !this.loading) {
            loadSchematics();
        }
    }

    private void onSearchChanged(String query) {
        filterSchematics();
    }

    /**
     * An entry passes when the lowercased query is empty or occurs in its name or description,
     * and, if any tags are selected, when it has at least one of them. E.g. query "farm" with
     * {redstone} keeps "Auto Farm" tagged [redstone] but drops it if tagged only [building].
     */
    private void filterSchematics() {
        String query = this.searchBox.method_1882().toLowerCase();
        this.filteredSchematics = this.schematics.stream()
                .filter(s -> {
                    if (!query.isEmpty() &&
                            !s.name.toLowerCase().contains(query) &&
                            !s.description.toLowerCase().contains(query)) {
                        return false;
                    }
                    
                    if (!selectedTags.isEmpty()) {
                        return s.tags.stream().anyMatch(selectedTags::contains);
                    }
                    return true;
                })
                .collect(Collectors.toList());
    }

    /**
     * loading is set before the thread starts, so a rebuild meanwhile does not start a second
     * load. The thread prefers cached data, otherwise fetches up to 100 metadata records and
     * caches them. Parsed entries are published inside field_22787.execute, so schematics,
     * filteredSchematics and loading are changed from that callback, not from the loader thread.
     */
    public void loadSchematics() {
        this.loading = true;
        
        new Thread(() -> {
            try {
                JsonArray array = null;

                SchematicCacheManager.CacheData cacheData = SchematicCacheManager.getCachedData();
                if (cacheData != null) {
                    array = cacheData.data;

                    // Cached records get a downloadUrl built from their id, the same path
                    // SchematicDownloadManager requests.
                    for (int i = 0; i < array.size(); i++) {
                        JsonObject obj = array.get(i).getAsJsonObject();
                        String id = obj.get("id").getAsString();
                        obj.addProperty("downloadUrl", BACKEND_URL + "/download/" + id);
                    }
                } else {

                    URL url = new URL(BACKEND_URL + "/maps?metadataOnly=true&limit=100");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");

                    // Any status other than 200 becomes an IOException, which the catch below
                    // reports as Loading Failed.
                    if (conn.getResponseCode() == 200) {
                        String response;
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                            response = reader.lines().collect(Collectors.joining());
                        }

                        array = JsonParser.parseString(response).getAsJsonArray();

                        // Only a response that parsed as a JSON array reaches the cache.
                        SchematicCacheManager.saveCacheData(array);                    } else {
                        throw new IOException("HTTP " + conn.getResponseCode());
                    }
                }
                
                if (array != null) {
                    List<SchematicEntry> temp = new ArrayList<>();

                    // id and name are read without checks, so a record lacking either throws and
                    // fails the whole load. description, author and downloads fall back to "",
                    // "Unknown" and 0, and tags are read only when present as an array.
                    for (int i = 0; i < array.size(); i++) {
                        JsonObject obj = array.get(i).getAsJsonObject();
                        SchematicEntry entry = new SchematicEntry();
                        entry.id = obj.get("id").getAsString();
                        entry.name = obj.get("name").getAsString();
                        entry.description = obj.has("description") ? obj.get("description").getAsString() : "";
                        entry.author = obj.has("author") ? obj.get("author").getAsString() : "Unknown";
                        entry.downloads = obj.has("downloads") ? obj.get("downloads").getAsInt() : 0;

                        if (obj.has("tags") && obj.get("tags").isJsonArray()) {
                            JsonArray tagsArray = obj.get("tags").getAsJsonArray();
                            for (int j = 0; j < tagsArray.size(); j++) {
                                entry.tags.add(tagsArray.get(j).getAsString());
                            }
                        }
                        
                        temp.add(entry);
                    }

                    this.field_22787.execute(() -> {
                        this.schematics = temp;
                        filterSchematics();
                        this.loading = false;
                        this.method_41843();
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                // On failure, loading is cleared and the message is shown, or Unknown error if it
                // is null; schematics keeps its previous contents.
                this.field_22787.execute(() -> {
                    this.loading = false;
                    this.field_22787.method_1566().method_1999(
                        class_370.method_29047(this.field_22787,
                            class_370.class_9037.field_47588,
                            class_2561.method_43470("Loading Failed"),
                            class_2561.method_43470(e.getMessage() != null ? e.getMessage() : "Unknown error"))
                    );
                });
            }
        }, "Schematic-Loader-Thread").start();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        
        this.searchBox.method_25394(context, mouseX, mouseY, delta);

        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, PADDING, 0xFFFFFFFF);

        int listY = 100;
        int rightPanelWidth = 130;
        int listHeight = this.field_22790 - listY - 50;
        int itemHeight = 60;
        int visibleItems = Math.max(1, listHeight / itemHeight);
        int maxContentWidth = this.field_22789 - rightPanelWidth - 20;

        // Draws the same slice that init gave Download buttons to, stopping early if a row would
        // come within PADDING of the bottom edge.
        for (int i = this.scrollOffset; i < Math.min(this.scrollOffset + visibleItems, this.filteredSchematics.size()); i++) {
            SchematicEntry entry = this.filteredSchematics.get(i);
            int y = listY + ((i - this.scrollOffset) * itemHeight);

            if (y + itemHeight > this.field_22790 - PADDING) {
                break;
            }

            context.method_25294(PADDING, y, this.field_22789 - rightPanelWidth - PADDING, y + itemHeight - 5, 0x80000000);

            context.method_25303(this.field_22793, entry.name, PADDING + 5, y + 5, 0xFFFFFFFF);

            String authorLine = "by " + entry.author + " | " + entry.downloads + " downloads";
            context.method_25303(this.field_22793, authorLine, PADDING + 5, y + 20, 0xFFAAAAAA);

            // Joined tags that are too wide for the row, less 85 pixels for the button, lose one
            // character at a time until the text plus ... fits; if nothing fits, only ... remains.
            String tagsStr = entry.tags.isEmpty() ? "No tags" : String.join(", ", entry.tags);
            int maxTagWidth = maxContentWidth - 85; // Extra space for download button
            if (this.field_22793.method_1727(tagsStr) > maxTagWidth) {
                while (tagsStr.length() > 0 && this.field_22793.method_1727(tagsStr + "...") > maxTagWidth) {
                    tagsStr = tagsStr.substring(0, tagsStr.length() - 1);
                }
                tagsStr += "...";
            }
            context.method_25303(this.field_22793, tagsStr, PADDING + 5, y + 35, 0xFF888888);
        }

        // Shown only when there is more than one page; e.g. offset 5, 5 visible and 12 entries
        // gives Showing 6-10 of 12, right-aligned 5 pixels left of the right panel.
        if (this.filteredSchematics.size() > visibleItems) {
            int startEntry = this.scrollOffset + 1;
            int endEntry = Math.min(this.scrollOffset + visibleItems, this.filteredSchematics.size());
            int totalEntries = this.filteredSchematics.size();
            String pageInfo = "Showing " + startEntry + "-" + endEntry + " of " + totalEntries;
            int infoX = this.field_22789 - rightPanelWidth - 5;
            int infoY = listY + listHeight + 5;
            context.method_25303(this.field_22793, pageInfo,
                    infoX - this.field_22793.method_1727(pageInfo), infoY, 0xFFAAAAAA);
        }

        // Loading takes priority, so an empty list during a load reads Loading... rather than No
        // schematics found.
        if (this.loading) {
            context.method_25300(this.field_22793, "Loading...", this.field_22789 / 2, this.field_22790 / 2, 0xFFFFFFFF);
        } else if (this.filteredSchematics.isEmpty()) {
            context.method_25300(this.field_22793, "No schematics found", this.field_22789 / 2, this.field_22790 / 2, 0xFFAAAAAA);
        }
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Repeats the list layout: listY 100, a 50-pixel bottom margin and 60-pixel rows. Each
        // wheel unit moves one entry, up for a positive amount, and the (int) cast drops
        // fractions, so 0.5 moves nothing. The offset is clamped to 0..size-visibleItems; e.g. 12
        // entries with 5 rows gives a maximum of 7.
        int visibleItems = Math.max(1, (this.field_22790 - 100 - 50) / 60);
        int maxScroll = Math.max(0, this.filteredSchematics.size() - visibleItems);
        this.scrollOffset = Math.max(0, Math.min(maxScroll, this.scrollOffset - (int) verticalAmount));
        this.method_41843();
        return true;
    }

    @Override
    public void method_25419() {
        // Closing returns to the parent screen, the same as the Back button.
        this.field_22787.method_1507(this.parent);
    }

    @Environment(EnvType.CLIENT)
    static class SchematicEntry {
        String id;
        String name;
        String description;
        String author;
        int downloads;
        List<String> tags = new ArrayList<>();

    }
}
