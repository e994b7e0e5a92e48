package com.dorrizo.mapbrowser.screen;

import com.dorrizo.mapbrowser.MapDownloadManager;
import com.dorrizo.mapbrowser.api.MapApiClient;
import com.dorrizo.mapbrowser.api.MapData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_370;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class MapBrowserScreen extends class_437 {
    private final class_437 parent;
    private class_342 searchField;
    private List<MapData> maps = new ArrayList<>();
    /**
     * Index of the first shown item in the filtered list, not a pixel offset.
     */
    private int scrollOffset = 0;
    private String statusMessage = "Loading featured maps...";
    
    private static final int ITEM_HEIGHT = 140;
    private static final int PADDING = 10;
    private static final int RESERVED_BOTTOM = 60;
    
    // Layout constants for the search bar and grid
    private int computedSearchW = 250;
    private static final int MIN_SEARCH_W = 120;
    private static final int TOP_GAP = 8;
    private static final int SEARCH_BTN_W = 50;
    private static final int GRID_GAP = 12;
    private static final int TILE_TEXT_H = 52;
    private static final int MIN_TILE = 88;

    private int computedBtnWidth(int availableWidth) {
        // width / 8 clamped to 60..100: 480 gives 60, 640 gives 80, 1000 gives 100.
        return Math.max(60, Math.min(100, availableWidth / 8));
    }
    // Scrollbar drag state
    private boolean draggingScrollbar = false;
    private int scrollbarX = 0;
    private int scrollbarY = 0;
    private int scrollbarWidth = 0;
    private int scrollbarHeight = 0;
    private float knobY = 0;
    private float knobHeight = 0;
    private float scrollbarGrabOffset = 0f; // offset from knob top when grabbed

    // Ensure we only draw the background once per frame (to avoid double rendering)
    private boolean backgroundDrawnThisFrame = false;
    // Position and width of search field used for manual rendering of the search box and caret
    private int searchFieldX = 0;
    private int searchFieldWidth = 250;
    // Icon cache: sanitized map id -> IconData, bounded LRU to avoid unbounded memory growth
    private static final int ICON_CACHE_MAX = 256;
    /**
     * The third constructor argument makes this LinkedHashMap access-ordered, so every get moves
     * an entry to the young end. removeEldestEntry then drops the least recently used entry once
     * size passes 256. Tiles read their entry every frame, so on-screen icons stay cached. The
     * synchronized wrapper serializes access from any thread.
     */
    private final Map<String, IconData> iconCache = Collections.synchronizedMap(new java.util.LinkedHashMap<String, IconData>(ICON_CACHE_MAX + 1, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, IconData> eldest) {
            return size() > ICON_CACHE_MAX;
        }
    });
    /**
     * Static, so the in-flight claims are shared by all instances of this screen while iconCache
     * is per instance. It is a concurrent set because loader threads also remove names from it.
     */
    private static final java.util.Set<String> iconsLoading = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Three worker threads, all with the same name; icon loads beyond three wait in the pool's
     * queue.
     */
    private static final java.util.concurrent.ExecutorService ICON_LOADER = java.util.concurrent.Executors.newFixedThreadPool(3, r -> new Thread(r, "mapbrowser-icon-loader"));
    // Disk cache directory
    private java.nio.file.Path diskCacheDir = null;

    // Paging state for larger map lists
    private int currentPage = 1;
    private final int perPage = 50;
    private boolean fetchingPage = false;
    private boolean allPagesLoaded = false;
    /**
     * -1 until the first page arrives.
     */
    private int totalMapCount = -1;
    // When true, item height is reduced
    private boolean compactMode = false;

    @Environment(EnvType.CLIENT)
    private static class IconData {
        final class_2960 id;
        final int width;
        final int height;
        final int avgColor;
        // Optional pixel thumbnail (up to 8x8) if available
        final int[] thumbPixels;
        final int thumbW;
        final int thumbH;

        /**
         * avgColor defaults to 0xFF222222, the same colour as the placeholder drawn before
         * anything is cached.
         */
        IconData(class_2960 id, int width, int height) {
            this(id, width, height, 0xFF222222, null, 0, 0);
        }
        IconData(class_2960 id, int width, int height, int avgColor) {
            this(id, width, height, avgColor, null, 0, 0);
        }
        /**
         * thumbPixels, when present, holds thumbW * thumbH ARGB values, row by row.
         */
        IconData(class_2960 id, int width, int height, int avgColor, int[] thumbPixels, int thumbW, int thumbH) {
            this.id = id; this.width = width; this.height = height; this.avgColor = avgColor;
            this.thumbPixels = thumbPixels; this.thumbW = thumbW; this.thumbH = thumbH;
        }
    }

    private class_2960 getIconForMap(MapData map) {
        try {
            // Sanitized map id, used as cache key and save folder name
            String safe = safeName(map);
            // safeName gives null for a null map or id; with nothing to key on, no load starts.
            if (safe == null) return null;
            // If we already have a thumbnail/icon in memory cache, return identifier
            IconData cached = iconCache.get(safe);
            // Every IconData built in this class has a null id, so a cache hit also returns null.
            // The iconsLoading.add below is the atomic claim: it returns false when another call
            // already holds this name, so at most one load per name runs at a time.
            if (cached != null) return cached.id;

            // If already loading, skip
            if (!iconsLoading.add(safe)) return null;

            // Run fetch on background loader thread and limit concurrency
            java.util.concurrent.CompletableFuture.runAsync(() -> {
                // Runs on an ICON_LOADER thread, or on the caller's thread if that pool refuses
                // the task. The success and decode-failure paths do the iconCache put and the
                // iconsLoading remove inside one field_22787.execute task, put first. So there is
                // no moment where the name is neither cached nor marked loading, and a second load
                // for it cannot start.
                try {
                    // Ensure client still exists
                    if (field_22787 == null) return;

                    // 1) Try remote preview/thumbnail first (if available)
                    if (map.thumbnailUrl != null && !map.thumbnailUrl.isEmpty()) {
                        try {
                            com.dorrizo.mapbrowser.MapBrowser.LOGGER.info("Fetching thumbnail from: {}", map.thumbnailUrl);
                            java.net.http.HttpClient hc = java.net.http.HttpClient.newHttpClient();
                            java.net.http.HttpRequest req = java.net.http.HttpRequest.newBuilder()
                                .uri(java.net.URI.create(map.thumbnailUrl))
                                .header("User-Agent", "MapBrowser-Mod/1.0")
                                .GET().build();
                            java.net.http.HttpResponse<byte[]> resp = hc.send(req, java.net.http.HttpResponse.BodyHandlers.ofByteArray());
                            com.dorrizo.mapbrowser.MapBrowser.LOGGER.info("Thumbnail response: status={}, size={}", resp.statusCode(), resp.body().length);
                            
                            if (resp.statusCode() == 200) {
                                byte[] imgBytes = resp.body();
                                try {
                                    java.io.ByteArrayInputStream bin = new java.io.ByteArrayInputStream(imgBytes);
                                    java.awt.image.BufferedImage bi = javax.imageio.ImageIO.read(bin);
                                    if (bi != null) {
                                        com.dorrizo.mapbrowser.MapBrowser.LOGGER.info("Decoded thumbnail: {}x{}", bi.getWidth(), bi.getHeight());
                                        // Sample pixel grid (up to 8x8)
                                        final int thumbW = Math.min(8, Math.max(1, bi.getWidth()));
                                        final int thumbH = Math.min(8, Math.max(1, bi.getHeight()));
                                        int[] thumb = new int[thumbW * thumbH];
                                        for (int ty = 0; ty < thumbH; ty++) {
                                            for (int tx = 0; tx < thumbW; tx++) {
                                                // Nearest-pixel sampling. For a 64-wide image and
                                                // thumbW 8, tx 3 reads column 24. The largest tx
                                                // gives (thumbW-1)*width/thumbW, which stays below
                                                // width, so getRGB stays in range. Images narrower
                                                // than 8 get thumbW equal to their width and sample
                                                // every column.
                                                int sx = tx * bi.getWidth() / thumbW;
                                                int sy = ty * bi.getHeight() / thumbH;
                                                // Forces alpha to 0xFF so transparent source pixels
                                                // still draw as their RGB colour on the card.
                                                int col = bi.getRGB(sx, sy) | 0xFF000000;
                                                thumb[ty * thumbW + tx] = col;
                                            }
                                        }
                                        // The cache write is handed to field_22787's thread rather
                                        // than done from the loader thread.
                                        field_22787.execute(() -> {
                                            try {
                                                com.dorrizo.mapbrowser.MapBrowser.LOGGER.info("Cached thumbnail for: {}", safe);
                                                iconCache.put(safe, new IconData(null, bi.getWidth(), bi.getHeight(), 0xFF222222, thumb, thumbW, thumbH));
                                            } finally { iconsLoading.remove(safe); }
                                        });
                                        // A decoded remote thumbnail ends the task here. icon.png
                                        // under saves is read only when there is no thumbnail URL,
                                        // or the fetch fails, returns non-200 or cannot be
                                        // decoded.
                                        return;
                                    } else {
                                        com.dorrizo.mapbrowser.MapBrowser.LOGGER.warn("ImageIO returned null for thumbnail: {}", map.thumbnailUrl);
                                    }
                                } catch (Throwable t) {
                                    com.dorrizo.mapbrowser.MapBrowser.LOGGER.error("Failed to decode thumbnail", t);
                                }
                            } else {
                                com.dorrizo.mapbrowser.MapBrowser.LOGGER.warn("Thumbnail fetch failed: status={}", resp.statusCode());
                            }
                        } catch (Throwable t) {
                            com.dorrizo.mapbrowser.MapBrowser.LOGGER.error("Network error fetching thumbnail", t);
                        }
                    }

                    // 2) On-disk local icon fallback (icon.png inside downloaded world)
                    java.nio.file.Path iconPath = field_22787.field_1697.toPath()
                        .resolve("saves")
                        .resolve(safe)
                        .resolve("icon.png");
                    if (!java.nio.file.Files.exists(iconPath)) return;

                    // The folder under "saves" uses the same sanitized name as the cache key.
                    byte[] imgBytes = java.nio.file.Files.readAllBytes(iconPath);
                    try {
                        java.io.ByteArrayInputStream bin = new java.io.ByteArrayInputStream(imgBytes);
                        java.awt.image.BufferedImage bi = javax.imageio.ImageIO.read(bin);
                        if (bi != null) {
                            final int thumbW = Math.min(8, Math.max(1, bi.getWidth()));
                            final int thumbH = Math.min(8, Math.max(1, bi.getHeight()));
                            int[] thumb = new int[thumbW * thumbH];
                            for (int ty = 0; ty < thumbH; ty++) {
                                for (int tx = 0; tx < thumbW; tx++) {
                                    int sx = tx * bi.getWidth() / thumbW;
                                    int sy = ty * bi.getHeight() / thumbH;
                                    int col = bi.getRGB(sx, sy) | 0xFF000000;
                                    thumb[ty * thumbW + tx] = col;
                                }
                            }
                            field_22787.execute(() -> {
                                try {
                                    iconCache.put(safe, new IconData(null, bi.getWidth(), bi.getHeight(), 0xFF222222, thumb, thumbW, thumbH));
                                } finally { iconsLoading.remove(safe); }
                            });
                            return;
                        } else {
                            throw new IllegalStateException("ImageIO couldn't decode icon.png");
                        }
                    } catch (Throwable t) {
                        // A decode failure still caches a plain 40x40 entry. The tile then shows
                        // the default colour block, and this icon is not loaded again unless the
                        // entry is evicted.
                        field_22787.execute(() -> {
                            IconData small = new IconData(null, 40, 40, 0xFF222222);
                            try { iconCache.put(safe, small); } finally { iconsLoading.remove(safe); }
                        });
                        return;
                    }
                        } catch (Throwable t) {
                    // Any other failure, such as an I/O error reading icon.png, only releases the
                    // claim without caching, so a later frame starts a fresh load.
                    iconsLoading.remove(safe);
                }
            }, r -> {
                // Executor for runAsync: the task goes to the three-thread ICON_LOADER pool. If
                // execute throws, for instance because the pool rejects it, the task runs
                // synchronously on the thread that called getIconForMap, and any error it raises
                // is dropped.
                try {
                    ICON_LOADER.execute(r);
                } catch (Throwable t) {
                    // If anything goes wrong, fall back to running immediately on the calling thread
                    try { r.run(); } catch (Throwable e) { /* ignore */ }
                }
            });

            // The loaded image arrives later through iconCache, so the first call for a map
            // returns null.
            return null; // placeholder will be shown while loading
        } catch (Exception e) {
            return null; // Return null on error (draws plain color)
        }
    }

    public MapBrowserScreen(class_437 parent) {
        super(class_2561.method_43470("Map Browser"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        
        // Responsive search bar + buttons (centered). Use min/max width and shrink if necessary.
        final int DEFAULT_SEARCH_W = 250;
        final int GAP = 8;
        // slightly wider upload button and leave more breathing room on the right
        int uploadBtnW = Math.min(120, Math.max(80, this.field_22789 / 6));

        // compute available width for the search field
        int availableForSearch = this.field_22789 - (PADDING * 2) - SEARCH_BTN_W - uploadBtnW - (GAP * 2);
        // Example width 480: upload 80 wide and 314 px available, so the field is 250. The group
        // is 396 wide and starts at x 42.
        this.searchFieldWidth = Math.max(MIN_SEARCH_W, Math.min(DEFAULT_SEARCH_W, availableForSearch));
        int groupW = searchFieldWidth + GAP + SEARCH_BTN_W + GAP + uploadBtnW;
        this.searchFieldX = (this.field_22789 - groupW) / 2;

        // Create search field at the computed position
        this.searchField = new class_342(this.field_22793, searchFieldX, 20, searchFieldWidth, 20, class_2561.method_43470("Search"));
        this.searchField.method_47404(class_2561.method_43470("Search for maps..."));
        this.method_25429(searchField);

        // Position search button immediately after the search field
        int searchBtnX = searchFieldX + searchFieldWidth + GAP;
        int maxRightX = this.field_22789 - PADDING - uploadBtnW;

        // If there's not enough room, shrink the search field progressively
        int shrinkAttempts = 0;
        // At most 8 steps of 12 px, so the field shrinks by at most 96 px and not below
        // MIN_SEARCH_W.
        while (searchBtnX + SEARCH_BTN_W + GAP + uploadBtnW > maxRightX && searchFieldWidth > MIN_SEARCH_W && shrinkAttempts++ < 8) {
            searchFieldWidth = Math.max(MIN_SEARCH_W, searchFieldWidth - 12);
            searchBtnX = searchFieldX + searchFieldWidth + GAP;
        }

        // Recompute position and groupW after possible shrink
        groupW = searchFieldWidth + GAP + SEARCH_BTN_W + GAP + uploadBtnW;
        // The left edge never goes past PADDING, even when the group is wider than the screen.
        searchFieldX = Math.max(PADDING, (this.field_22789 - groupW) / 2);
        searchBtnX = searchFieldX + searchFieldWidth + GAP;
        
        // Search button
    class_4185 searchBtn = class_4185.method_46430(class_2561.method_43470("Search"), button -> this.performSearch())
        .method_46434(searchBtnX, 20, SEARCH_BTN_W, 20)
        .method_46431();
    this.method_37063(searchBtn);

        // Upload button: right-aligned, but never left of the search field end
        int uploadBtnX = Math.max(searchFieldX + searchFieldWidth + GAP, this.field_22789 - PADDING - uploadBtnW);
    class_4185 uploadBtn = class_4185.method_46430(class_2561.method_43470("Upload"), button -> {
        this.field_22787.method_1507(new com.dorrizo.mapbrowser.screen.SaveSelectScreen(this));
        })
        .method_46434(uploadBtnX, 20, uploadBtnW, 20)
        .method_46431();
    this.method_37063(uploadBtn);
        
        // Initial load: request the first page of results
        loadFeaturedMaps();
    }
    
    private void performSearch() {
        String query = this.searchField.method_1882();
        // Perform search via MapApiClient
        if (query.isEmpty()) {
            // Reset to default featured search
            loadFeaturedMaps();
        } else {
            // The list is emptied at once. results then replaces maps on field_22787's thread, and
            // scrollOffset is left unchanged.
            statusMessage = "Searching...";
            maps.clear();
            MapApiClient.searchMaps(query).thenAccept(results -> this.field_22787.execute(() -> {
                this.maps = results;
                this.statusMessage = results.isEmpty() ? "No maps found" : "";
            }));
        }
    }
    
    /**
     * Resets paging so page 1 replaces the list instead of appending to it.
     */
    void loadFeaturedMaps() {
        statusMessage = "Loading...";
        maps.clear();
        scrollOffset = 0;
        currentPage = 1;
        allPagesLoaded = false;
        totalMapCount = -1;
        loadPage(1, null);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // --- Background: ensure we only draw it once per frame to avoid double rendering ---
        this.backgroundDrawnThisFrame = false;
        // The flag is cleared just before the first background call, so any later method_25420
        // call in the same frame returns early.
        this.method_25420(context, mouseX, mouseY, delta);
        // Rebuild widgets for this frame so they match the current layout and scroll position
        this.rebuildWidgetsForRender();

        // Downloaded maps are hidden. scrollOffset, the grid and the Download buttons all index
        // this filtered list, not maps.
        List<MapData> visibleMaps = maps.stream()
                .filter(map -> !MapDownloadManager.isDownloaded(map))
                .toList();

        // Draw small map count indicator in top-right to aid debugging layout overflow
        String debugCount = "Maps: " + visibleMaps.size();
        // Right-aligned: x is the screen width minus PADDING minus the text width.
        context.method_51433(this.field_22793, debugCount, this.field_22789 - PADDING - this.field_22793.method_1727(debugCount), 6, 0xFFCCCCCC, false);
        // Draw manual search box background and overlay text so caret/background aren't hidden by GUI clearing
        try {
            String stext = this.searchField.method_1882();
            int sx = this.searchFieldX;
            int sy = 20;
            int sh = 20;
            int fill = 0xFF222222;
            // draw fill and border around manual rect
            context.method_25294(sx - 4, sy - 4, sx + this.searchFieldWidth + 4, sy + sh + 4, fill);
            // Draw border lines: top, bottom, left, right
            context.method_51738(sx - 4, sx + this.searchFieldWidth + 4, sy - 4, 0xFF444444);
            context.method_51738(sx - 4, sx + this.searchFieldWidth + 4, sy + sh + 4, 0xFF2E2E2E);
            context.method_51742(sx - 4, sy - 4, sy + sh + 4, 0xFF444444);
            context.method_51742(sx + this.searchFieldWidth + 4, sy - 4, sy + sh + 4, 0xFF2E2E2E);
            if (stext == null || stext.isEmpty()) {
                context.method_51439(this.field_22793, this.searchField.method_25369(), sx + 4, sy + 4, 0xFF888888, false);
            } else {
                context.method_51433(this.field_22793, stext, sx + 4, sy + 4, 0xFFFFFFFF, false);
            }
            // Draw a simple caret if the field is focused
            if (this.searchField.method_25370()) {
                // Clamped to the text length so the substring below cannot throw.
                int caret = Math.max(0, Math.min(this.searchField.method_1882().length(), this.searchField.method_1881()));
                String before = this.searchField.method_1882().substring(0, caret);
                int cxOff = sx + 4 + this.field_22793.method_1727(before);
                context.method_25294(cxOff, sy + 4, cxOff + 1, sy + sh - 4, 0xFFFFFFFF);
            }
        } catch (Throwable t) {
            // ignore
        }
        // End: failure or no maps
        if (visibleMaps.isEmpty()) {
            // Early return still calls super so the buttons are drawn on the empty screen.
            context.method_27534(this.field_22793, 
                    class_2561.method_43470("No maps found! (" + statusMessage + ")"), 
                    this.field_22789 / 2, this.field_22790 / 2, 0xFFFF2222);
            super.method_25394(context, mouseX, mouseY, delta);
            return;
        }

        // Grid area
        int y = 50;
        // dynamicReservedBottom comes to max(60, 38 + 28) = 66. The grid starts at y 50, and
        // listHeight is height - 156, e.g. 204 on a 360-tall screen.
        int minSpaceForClose = 30 + 8; // button height + margin
        int minSpaceForDownload = 20 + 8; // reduced: download button height + tight margin
        // Reserve the larger of the global RESERVED_BOTTOM or the minimum required for buttons
        int dynamicReservedBottom = Math.max(RESERVED_BOTTOM, minSpaceForClose + minSpaceForDownload);
        int listHeight = Math.max(0, this.field_22790 - 90 - dynamicReservedBottom);
        // Use shared metrics calculation so layout is consistent between render/init/scroll
        GridMetrics metrics = computeGridMetrics(this.field_22789, this.field_22790, this.scrollOffset, dynamicReservedBottom, visibleMaps.size());
        int cols = metrics.cols;
        int tileSize = metrics.tileSize;
        int tileTotalH = metrics.tileTotalH;
        int visibleRows = metrics.visibleRows;
        int totalRows = metrics.totalRows;
        boolean needsScrollbar = metrics.needsScrollbar;
        int reservedRight = metrics.reservedRight;

        // Determine first visible row from scrollOffset (which is index). Guard against
        // overscroll at the bottom which can leave blank area: clamp so last rows fill.
        int firstRow = Math.max(0, scrollOffset / Math.max(1, cols));
        int maxFirstRow = Math.max(0, totalRows - visibleRows);
        if (firstRow > maxFirstRow) {
            firstRow = maxFirstRow;
            // NOTE: We don't mutate scrollOffset here; mouse wheel / dragging will update it.
        }

        // Draw vertical scrollbar if needed and handle drag interactions (mouse coordinates provided by Screen render)
        if (needsScrollbar) {
            scrollbarWidth = 16;
            scrollbarX = this.field_22789 - PADDING - scrollbarWidth;
            scrollbarY = y;
            scrollbarHeight = listHeight;

            // Knob size proportional to visible rows: ensure a sensible minimum so it's easier to grab
            final int MIN_KNOB_HEIGHT = 18;
            // Example: 2 visible of 10 rows on a 204 px track gives 40.8 px. Short lists never go
            // below 18 px so the knob stays grabbable.
            float ratio = (float) visibleRows / Math.max(1, totalRows);
            knobHeight = Math.max(MIN_KNOB_HEIGHT, ratio * scrollbarHeight);
            int maxRowScroll = Math.max(0, totalRows - visibleRows);
            if (maxRowScroll > 0) {
                // The knob top moves through the track minus the knob height, in proportion to
                // firstRow over the last possible first row.
                knobY = scrollbarY + ((float) firstRow / maxRowScroll) * (scrollbarHeight - knobHeight);
            } else {
                knobY = scrollbarY;
            }

            // Handle dragging update (use mouseY param passed into render)
            if (draggingScrollbar) {
                // The drag is also applied here from this frame's mouseY, so the knob follows the
                // pointer even between method_25403 events.
                float newKnobY = mouseY - scrollbarGrabOffset;
                newKnobY = Math.max(scrollbarY, Math.min(scrollbarY + scrollbarHeight - knobHeight, newKnobY));
                float denom = Math.max(1f, scrollbarHeight - knobHeight);
                float rel = (newKnobY - scrollbarY) / denom;
                int targetRow = Math.round(rel * Math.max(0, totalRows - visibleRows));
                // The offset is kept a whole multiple of cols, clamped to the last index of the
                // filtered list.
                scrollOffset = Math.max(0, Math.min(Math.max(0, visibleMaps.size() - 1), targetRow * cols));
            }
        } else {
            scrollbarHeight = 0;
            scrollbarWidth = 0;
            scrollbarY = 0;
            scrollbarX = 0;
            knobHeight = 0;
            knobY = 0;
        }

        // Draw tiles (use metrics.gridStartX directly so it matches the widget layout)
        int gridStartX = metrics.gridStartX;

        for (int row = firstRow; row < firstRow + visibleRows; row++) {
            for (int col = 0; col < cols; col++) {
                int idx = row * cols + col;
                if (idx >= visibleMaps.size()) break;
                MapData map = visibleMaps.get(idx);
                int tx = gridStartX + col * (tileSize + GRID_GAP);
                int ty = y + (row - firstRow) * tileTotalH;
                drawMapEntry(context, map, ty, mouseX, mouseY, reservedRight, tx, tileSize);
            }
        }

        // Draw scrollbar track and knob
        if (needsScrollbar) {
            // Track and knob are drawn after the tiles so they sit on top.
            context.method_25294(scrollbarX, scrollbarY, scrollbarX + scrollbarWidth, scrollbarY + scrollbarHeight, 0xFFAAAAAA);
            context.method_25294(scrollbarX + 2, (int) knobY, scrollbarX + scrollbarWidth - 2, (int) (knobY + knobHeight), 0xFF888888);
        }
        // Draw title
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 5, 0xFFFFC050);
        
        // Let drawable widgets (buttons) render
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Avoid applying darker background transparency; draw a simple solid dark background
        // Only draw once per frame to prevent accidental double drawing
        if (this.backgroundDrawnThisFrame) return;
        this.backgroundDrawnThisFrame = true;
        // Opaque fill covering the whole screen.
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF101010);
    }

    private int getItemHeight() {
        // 122 px in compact mode, 140 otherwise.
        return this.compactMode ? Math.max(36, ITEM_HEIGHT - 18) : ITEM_HEIGHT;
    }

    private void loadPage(int page, String query) {
        // One request at a time, and none after the list holds totalCount entries.
        if (fetchingPage || allPagesLoaded) return;
        fetchingPage = true;
        // The response is handled on field_22787's thread so maps is not changed while a frame
        // reads it.
        MapApiClient.getMapsPage(page, perPage, query).whenComplete((pageResp, ex) -> this.field_22787.execute(() -> {
            try {
                fetchingPage = false;
                // On failure the list and statusMessage are kept, and fetchingPage is cleared in
                // finally.
                if (ex != null || pageResp == null) {
                    com.dorrizo.mapbrowser.MapBrowser.LOGGER.warn("Failed to load maps page {}: {}", page, ex == null ? "null" : ex.toString());
                    return;
                }
                if (page == 1) {
                    maps.clear();
                }
                maps.addAll(pageResp.maps);
                totalMapCount = pageResp.totalCount;
                currentPage = page;
                // Example: totalCount 120 with 50 per page completes after pages 1, 2 and 3 (50,
                // 100, 120). A totalCount of 0 completes on page 1.
                if (maps.size() >= totalMapCount) allPagesLoaded = true;
                statusMessage = maps.isEmpty() ? "No maps found" : "";
            } finally {
                // Always clear fetchingPage on the main thread even if processing threw
                fetchingPage = false;
            }
        }));
    }

    private void drawAnimatedFallback(class_332 context, int mouseX, int mouseY, float delta) {
        long now = System.currentTimeMillis();
        // Animated hue offset for smooth color shift
        double t = (now % 10000) / 10000.0; // 0..1 over 10s

        // Draw vertical gradient bands
        int bands = 24;
        int bandH = Math.max(2, this.field_22790 / bands);
        // Runs bands + 1 times so the floor-rounded band height still reaches the bottom: height
        // 250 gives 10 px bands over 250 px.
        for (int i = 0; i <= bands; i++) {
            float p = (float) i / bands;
            // hue offset shifts colors over time
            float hue = (float) ((t + p * 0.25) % 1.0);
            // Hue shifts by a quarter turn from top to bottom; saturation goes 0.25 to 0.5 and
            // lightness 0.08 to 0.2.
            int col = hslToRgb(hue, 0.25f + p * 0.25f, 0.08f + p * 0.12f);
            int y0 = i * bandH;
            int y1 = Math.min(this.field_22790, y0 + bandH);
            context.method_25294(0, y0, this.field_22789, y1, col);
        }

        // Moving highlight stripe
        int highlightY = (int) (t * (this.field_22790 + 200) - 100);
        int hy0 = Math.max(0, highlightY - 20);
        int hy1 = Math.min(this.field_22790, highlightY + 20);
        // semi-transparent white stripe
        context.method_25294(0, hy0, this.field_22789, hy1, 0x33FFFFFF);
    }

    // Simple HSL to RGB conversion, s and l in 0..1, returns ARGB
    private static int hslToRgb(float h, float s, float l) {
        float r, g, b;
        if (s == 0f) {
            r = g = b = l;
        } else {
            // Example h 0, s 1, l 0.5: q 1 and p 0, which gives red 1, green 0, blue 0, i.e.
            // 0xFFFF0000.
            float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
            float p = 2 * l - q;
            r = hue2rgb(p, q, h + 1f/3f);
            g = hue2rgb(p, q, h);
            b = hue2rgb(p, q, h - 1f/3f);
        }
        int ri = Math.round(r * 255f);
        int gi = Math.round(g * 255f);
        int bi = Math.round(b * 255f);
        return (0xFF << 24) | (ri << 16) | (gi << 8) | bi;
    }

    private static float hue2rgb(float p, float q, float t) {
        // Wraps t into 0..1 once, which is enough for h plus or minus 1/3 when h is in 0..1.
        if (t < 0f) t += 1f;
        if (t > 1f) t -= 1f;
        if (t < 1f/6f) return p + (q - p) * 6f * t;
        if (t < 1f/2f) return q;
        if (t < 2f/3f) return p + (q - p) * (2f/3f - t) * 6f;
        return p;
    }

    /**
     * Rebuild and position search field, buttons and bottom controls for rendering frame.
     * This is invoked from render() to ensure the search box and buttons are positioned responsively
     * and can render on top of the background.
     */
    private void rebuildWidgetsForRender() {
        // Preserve search field state (if it already exists) before clearing
        String prevText = this.searchField != null ? this.searchField.method_1882() : "";
        // Text, cursor and focus are read before method_37067 so the new search field can take
        // them over.
        boolean prevFocus = this.searchField != null && this.searchField.method_25370();
        int prevCursor = this.searchField != null ? this.searchField.method_1881() : 0;

        // Every widget is rebuilt on each frame. That lets buttons follow the scroll position, and
        // a click lands on the buttons built in the latest frame.
        this.method_37067();

        final int DEFAULT_SEARCH_W = 250;
        final int GAP = 8;

        // Compute upload button width and search field width (reserve left/right padding)
        int uploadBtnW = Math.min(120, Math.max(80, this.field_22789 / 6));
        // Unlike method_25426, this first pass leaves out the Search button width. The checks
        // below move the upload button and shrink the field until the Search button fits.
        int availableForSearch = this.field_22789 - (PADDING * 2) - uploadBtnW - GAP;
        // Expose computed values so render() can draw manual box and caret matching these
        this.searchFieldWidth = Math.max(MIN_SEARCH_W, Math.min(DEFAULT_SEARCH_W, availableForSearch));

        int groupW = searchFieldWidth + GAP + uploadBtnW;
        this.searchFieldX = (this.field_22789 - groupW) / 2;
        // Example width 480: upload 80 wide, field 250 at x 71, upload first placed at 337. 337 +
        // 80 is over 390, so it moves to 390. The Search button then sits at 329, and the upload
        // button clears 329 + 50 + 8 = 387.
        int uploadBtnX = searchFieldX + searchFieldWidth + GAP + GAP; // nudge upload a bit further to the right for breathing room
        int uploadBtnY = 20;
        int maxRightX = this.field_22789 - PADDING - uploadBtnW;

        // If the upload button would go off the right edge, align it to the right padding (avoid overflow)
        if (uploadBtnX + uploadBtnW > maxRightX) uploadBtnX = maxRightX;
        // If there's not enough room between search field and upload button, left-align a wider
        // search field and place the upload button to its right if possible.
        if (uploadBtnX < searchFieldX + searchFieldWidth + GAP) {
            searchFieldWidth = Math.max(MIN_SEARCH_W, this.field_22789 - (PADDING * 2) - uploadBtnW - GAP);
            searchFieldX = PADDING;
            uploadBtnX = searchFieldX + searchFieldWidth + GAP;
            if (uploadBtnX + uploadBtnW > this.field_22789 - PADDING) {
                uploadBtnX = this.field_22789 - PADDING - uploadBtnW;
            }
        }

        // Search button to the right of the search field
        int searchBtnXFinal = searchFieldX + searchFieldWidth + GAP;
        // Ensure upload button is placed after search button with a gap; if it doesn't fit, shrink search or fallback
        int minUploadX = searchBtnXFinal + SEARCH_BTN_W + GAP;
        if (uploadBtnX < minUploadX) {
            int shrinkAttempts = 0;
            // Up to 8 passes of 8 px, at most 64 px, never below MIN_SEARCH_W.
            while (uploadBtnX < minUploadX && searchFieldWidth > MIN_SEARCH_W && shrinkAttempts++ < 8) {
                searchFieldWidth = Math.max(MIN_SEARCH_W, searchFieldWidth - GAP);
                searchBtnXFinal = searchFieldX + searchFieldWidth + GAP;
                minUploadX = searchBtnXFinal + SEARCH_BTN_W + GAP;
                uploadBtnX = Math.min(this.field_22789 - PADDING - uploadBtnW, minUploadX);
            }
            // final fallback: left-align the search field and place search and upload side-by-side
            if (uploadBtnX < minUploadX) {
                // Last resort: field at the left padding, with the width left over after both
                // buttons and gaps.
                searchFieldX = PADDING;
                searchFieldWidth = Math.max(MIN_SEARCH_W, this.field_22789 - (PADDING * 2) - SEARCH_BTN_W - uploadBtnW - (GAP * 2));
                searchBtnXFinal = searchFieldX + searchFieldWidth + GAP;
                uploadBtnX = searchBtnXFinal + SEARCH_BTN_W + GAP;
                if (uploadBtnX + uploadBtnW > this.field_22789 - PADDING) uploadBtnX = this.field_22789 - PADDING - uploadBtnW;
            }
        }
    // Create fresh search field with previous text to preserve state across rebuilds
    this.searchField = new class_342(this.field_22793, searchFieldX, 20, searchFieldWidth, 20, class_2561.method_43470("Search"));
    this.searchField.method_47404(class_2561.method_43470("Search for maps..."));
        this.searchField.method_1852(prevText);
        // Restored after the text, since the cursor index refers to the restored text.
        this.searchField.method_1883(prevCursor, false);
        this.method_25429(this.searchField);
        if (prevFocus) {
            this.method_48265(this.searchField);
        }

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Search"), button -> this.performSearch())
            .method_46434(searchBtnXFinal, 20, SEARCH_BTN_W, 20).method_46431());

        // Upload button on the right
    this.method_37063(class_4185.method_46430(class_2561.method_43470("Upload"), button -> {
        this.field_22787.method_1507(new com.dorrizo.mapbrowser.screen.SaveSelectScreen(this));
        })
            .method_46434(uploadBtnX, uploadBtnY, uploadBtnW, 20).method_46431());

        // Bottom controls depend on screen width
    int cornerBtnW = Math.max(60, Math.min(80, this.field_22789 / 10));
        // Example width 480: corner buttons are 60 wide, Close at x 410 and Donate at x 345, both
        // 35 px above the bottom edge.
        int bottomBtnY = this.field_22790 - 35;
        int closeX = this.field_22789 - PADDING - cornerBtnW;
        int donateX = closeX - cornerBtnW - 5;

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Close"), button -> this.method_25419())
            .method_46434(closeX, bottomBtnY, cornerBtnW, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Donate"), button ->
            this.field_22787.method_1507(new OpenLinkScreen(this, "https://donate.example/mapbrowser", "Support the author"))
        )
        .method_46434(donateX, bottomBtnY, cornerBtnW, 20).method_46431());

        // Remove Datapacks toggle at bottom-left
        String toggleText = MapDownloadManager.REMOVE_DATAPACKS
            ? "✓ Remove Datapacks"
            : "✗ Allow Datapacks";

        // Flips the static flag; the label changes on the next frame's rebuild.
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470(toggleText),
                button -> MapDownloadManager.REMOVE_DATAPACKS =
                    !MapDownloadManager.REMOVE_DATAPACKS
            )
            .method_46434(PADDING, bottomBtnY, 140, 20)
            .method_46431()
        );

        // Add per-tile Download buttons (one per cell) to ensure precise mapping to visible tiles
        List<MapData> visibleMaps = maps.stream().filter(map -> !MapDownloadManager.isDownloaded(map)).toList();
        int y = 50;
        int minSpaceForClose = 30 + 8;
        int minSpaceForDownload = 20 + 8;
        int dynamicReservedBottom = Math.max(RESERVED_BOTTOM, minSpaceForClose + minSpaceForDownload);
        int listHeight = Math.max(0, this.field_22790 - 90 - dynamicReservedBottom);
        // Compute grid metrics directly so widgets positioned here match render()
        GridMetrics metrics = computeGridMetrics(this.field_22789, this.field_22790, this.scrollOffset, dynamicReservedBottom, visibleMaps.size());
        int cols = metrics.cols;
        int tileSize = metrics.tileSize;
        int tileTextH = metrics.tileTextH;
        int tileTotalH = metrics.tileTotalH;
            int visibleRows = metrics.visibleRows;
            int firstRow = metrics.firstRow;
            int gridStartX = metrics.gridStartX;

        for (int row = firstRow; row < firstRow + visibleRows; row++) {
            for (int col = 0; col < cols; col++) {
                int idx = row * cols + col;
                if (idx >= visibleMaps.size()) break;
                MapData map = visibleMaps.get(idx);
                int ty = y + (row - firstRow) * tileTotalH;
                int tileX = gridStartX + col * (tileSize + GRID_GAP);
                int tileTop = ty;
                int tileBottom = ty + tileTotalH;
                if (tileBottom < y) continue;
                if (tileTop > y + listHeight) continue;
                int btnW = 100;
                int btnH = 20;
                // Center button within the card
                int cardX = tileX;
                int cardW = tileSize;
                // A 100 px button on a 96 px tile starts at tileX - 2 and overhangs both edges by
                // 2 px.
                int centerX = cardX + Math.round(cardW / 2f);
                int btnX = centerX - Math.round(btnW / 2f);
                // Position button a few px below the inner text area so it's not overlapping
                int textStartYForWidget = ty + 8 + Math.min(96, cardW - 24);
                // textStartYForWidget matches iconY + iconSize in drawMapEntry without the 8 px
                // name gap. One name line and one author line are assumed.
                int btnY = computeButtonTopForTile(ty, tileSize, tileTextH, textStartYForWidget, 1, 1);
                // The lambda keeps the map from this frame's filtered list, so the button acts on
                // the tile it was built for.
                this.method_37063(class_4185.method_46430(class_2561.method_43470("Download"), b -> {
                    // Show downloading toast then begin download
                    class_310.method_1551().method_1566().method_1999(new class_370(
                            class_370.class_9037.field_47588,
                            class_2561.method_43470("Downloading..."), class_2561.method_43470(map.name == null ? "" : map.name)
                    ));
                    com.dorrizo.mapbrowser.MapDownloadManager.downloadMap(map);
                }).method_46434(btnX, btnY, btnW, btnH).method_46431());
            }
        }
    }

    private String mapToDebugString(MapData map) {
        // Simple serializer for debugging (avoids pulling a JSON dependency in render path)
        return "id=" + map.id + ", name=" + map.name + ", desc=" + map.description + ", author=" + map.author + ", downloads=" + map.downloads;
    }

    private void drawMapEntry(class_332 context, MapData map, int y, int mouseX, int mouseY, int reservedRight, int tileX, int tileSize) {
        // Hides the class PADDING of 10 inside this method.
        final int PADDING = 12;
        final int IMAGE_SIZE = tileSize; // Use provided tile size
        final int CARD_H = IMAGE_SIZE + TILE_TEXT_H;
        final int CARD_W = IMAGE_SIZE;
        final int CARD_X = tileX;

        // Background and borders
        boolean hovered = mouseX >= CARD_X && mouseX <= CARD_X + CARD_W && mouseY >= y && mouseY <= y + CARD_H - 6;
        int bg = hovered ? 0xFF474747 : 0xFF3A3A3A;
        int border = hovered ? 0xFFBFA864 : 0xFF616161;
        context.method_25294(CARD_X, y, CARD_X + CARD_W, y + CARD_H - 6, bg);
        // Draw border rectangle (approximation)
        context.method_51738(CARD_X, CARD_X + CARD_W, y, border);
        context.method_51738(CARD_X, CARD_X + CARD_W, y + CARD_H - 6, border);
        context.method_51742(CARD_X, y, y + CARD_H - 6, border);
        context.method_51742(CARD_X + CARD_W, y, y + CARD_H - 6, border);

        // Center image horizontally within the card so it's symmetric
        int iconSize = Math.min(96, CARD_W - PADDING * 2);
        int iconX = CARD_X + Math.round((CARD_W - iconSize) / 2f);
        int iconY = y + 8;
        // Start background loading if not already started
        getIconForMap(map); // triggers background download if needed
        // The icon is read straight from the cache because getIconForMap returns null; this get
        // also refreshes the entry's LRU position.
        IconData icon = iconCache.get(safeName(map));
        if (icon != null && icon.thumbPixels != null) {
            // Draw pixelated thumbnail from cached pixels
            int tw = icon.thumbW;
            int th = icon.thumbH;
            float px = (float) iconSize / tw;
            float py = (float) iconSize / th;
            for (int ry = 0; ry < th; ry++) {
                for (int rx = 0; rx < tw; rx++) {
                    int c = icon.thumbPixels[ry * tw + rx];
                    int drawX = iconX + Math.round(rx * px);
                    int drawY = iconY + Math.round(ry * py);
                    // Cell edges are rounded from cumulative positions so the cells tile without
                    // gaps. With iconSize 96 and 7 columns, the widths alternate 14 and 13 and add
                    // up to 96.
                    int drawW = Math.max(1, Math.round((rx + 1) * px) - Math.round(rx * px));
                    int drawH = Math.max(1, Math.round((ry + 1) * py) - Math.round(ry * py));
                    context.method_25294(drawX, drawY, drawX + drawW, drawY + drawH, c);
                }
            }
            // border
            context.method_51738(iconX, iconX + iconSize, iconY, 0xFF444444);
            context.method_51738(iconX, iconX + iconSize, iconY + iconSize, 0xFF444444);
            context.method_51742(iconX, iconY, iconY + iconSize, 0xFF444444);
            context.method_51742(iconX + iconSize, iconY, iconY + iconSize, 0xFF444444);
        } else if (icon != null) {
            // draw a simple color block if no pixel thumbnail
            context.method_25294(iconX, iconY, iconX + iconSize, iconY + iconSize, icon.avgColor);
            context.method_51738(iconX, iconX + iconSize, iconY, 0xFF444444);
            context.method_51738(iconX, iconX + iconSize, iconY + iconSize, 0xFF444444);
            context.method_51742(iconX, iconY, iconY + iconSize, 0xFF444444);
            context.method_51742(iconX + iconSize, iconY, iconY + iconSize, 0xFF444444);
        } else {
            // Fixed fallback color with a simple border while nothing is cached
            context.method_25294(iconX, iconY, iconX + iconSize, iconY + iconSize, 0xFF222222);
            context.method_51738(iconX, iconX + iconSize, iconY, 0xFF444444);
            context.method_51738(iconX, iconX + iconSize, iconY + iconSize, 0xFF444444);
            context.method_51742(iconX, iconY, iconY + iconSize, 0xFF444444);
            context.method_51742(iconX + iconSize, iconY, iconY + iconSize, 0xFF444444);
        }

        // Text info (each line on its own row, clipped to card width)
        int nameY = iconY + iconSize + 8;
        // Name (clipped to card width and centered)
        String name = (map.name == null || map.name.isEmpty()) ? "(no name)" : map.name;
        int centerX = CARD_X + Math.round(CARD_W / 2f);
        int textStartY = nameY;
        int maxTextW = CARD_W - PADDING * 2; // inner text width
        int availableTextH = Math.max(24, TILE_TEXT_H);
        // TILE_TEXT_H 52 gives 52 / 4 = 13 px per line.
        int lineH = Math.max(10, Math.min(14, availableTextH / 4));

        int nameLines = drawClippedCenteredTextLines(context, name, centerX, textStartY, maxTextW, lineH, 1, 0xFFFFFFFF);
        // Author (below name) — one line
        String author = (map.author == null || map.author.isEmpty()) ? "(no author)" : map.author;
        int authorLines = drawClippedCenteredTextLines(context, "by " + author, centerX, textStartY + lineH, maxTextW, lineH, 1, 0xFFBFBFBF);

        // Compute button top so it doesn't overlap the text area (recompute using final text heights)
        int btnTop = computeButtonTopForTile(y, tileSize, TILE_TEXT_H, textStartY, nameLines, authorLines);
        // Stats row at the bottom (small font); draw above the button if needed
        int authorBottomY = textStartY + (nameLines + authorLines) * (this.field_22793.field_2000);
        int preferredStatsY = authorBottomY + 4;
        // The preferred spot is 4 px under the author text, raised if needed to end 6 px above the
        // button top.
        int statsY = Math.min(Math.max(preferredStatsY, textStartY + (nameLines + authorLines) * this.field_22793.field_2000 + 2), btnTop - this.field_22793.field_2000 - 6);
        String stats = "Downloads: " + formatNumber(map.downloads);
        context.method_27534(this.field_22793, class_2561.method_43470(stats), CARD_X + Math.round(CARD_W / 2f), statsY, 0xFFFFE070);
    }

    private String formatNumber(long num) {
        // Truncates rather than rounds: 1,999,999 shows as "1M" and 1,500 as "1K".
        if (num >= 1000000) return (num / 1000000) + "M";
        if (num >= 1000) return (num / 1000) + "K";
        return String.valueOf(num);
    }

    /**
     * Returns the number of lines drawn: 0 for null or empty text, and at most maxLines. Newlines
     * become spaces first.
     */
    private int drawClippedCenteredTextLines(class_332 context, String text, int centerX, int startY, int maxWidth, int lineHeight, int maxLines, int color) {
        if (text == null) return 0;
        int drawn = 0;
        String remaining = text.replace('\n', ' ');
        while (drawn < maxLines && !remaining.isEmpty()) {
            // Find the longest substring that fits without adding an ellipsis
            int take = remaining.length();
            while (take > 0 && this.field_22793.method_1727(remaining.substring(0, take)) > maxWidth) take--;
            // Reached when even the first character is wider than maxWidth. As many characters as
            // fit beside "..." are kept, often none.
            if (take == 0) {
                // Even a single char doesn't fit — clip with ellipsis
                String ell = "...";
                int avail = Math.max(0, maxWidth - this.field_22793.method_1727(ell));
                int chars = 0;
                while (chars < remaining.length() && this.field_22793.method_1727(remaining.substring(0, chars + 1)) <= avail) chars++;
                String line = chars == 0 ? ell : (remaining.substring(0, chars) + ell);
                context.method_27534(this.field_22793, class_2561.method_43470(line), centerX, startY + drawn * lineHeight, color);
                drawn++;
                break;
            }
            String part = remaining.substring(0, take).trim();
            String rest = remaining.substring(take).trim();

            // If there are remaining characters that don't fit, append ellipsis and stop
            if (!rest.isEmpty()) {
                String ell = "...";
                // Reduce part until part+ellipsis fits
                int avail = Math.max(0, maxWidth - this.field_22793.method_1727(ell));
                int chars = part.length();
                while (chars > 0 && this.field_22793.method_1727(part.substring(0, chars)) > avail) chars--;
                part = chars == 0 ? ell : (part.substring(0, chars) + ell);
                rest = ""; // consume remaining
            }

            context.method_27534(this.field_22793, class_2561.method_43470(part), centerX, startY + drawn * lineHeight, color);
            drawn++;
            remaining = rest;
        }
        return drawn;
    }

    // Shared grid metrics so render, widget rebuild and scrolling compute identical layouts.
    @Environment(EnvType.CLIENT)
    private static final class GridMetrics {
        int cols;
        int tileSize;
        int tileTextH;
        int tileTotalH;
        int visibleRows;
        /**
         * visibleRows * cols, the number of tiles one screen can hold.
         */
        int visibleSlots;
        int totalRows;
        int firstRow;
        int gridStartX;
        boolean needsScrollbar;
        int reservedRight;
        /**
         * Width after the scrollbar and its 4 px gap; equals the padded width when there is no
         * scrollbar.
         */
        int availableWAfter; // available grid width after accounting for scrollbar
    }

    /**
     * Compute bottom-aligned button top coordinate for a tile so the Download button
     * stays inside the tile area and does not run into the stats or name/author areas.
     */
    private int computeButtonTopForTile(int tileTop, int tileSize, int tileTextH, int textStartY, int nameLines, int authorLines) {
        // Button dimensions: keep same as widget creation for consistency
        final int BTN_H = 20;
        // spacing from the bottom inside the card
        final int BOTTOM_MARGIN = 6;
        // Nominal card height: cardH = tileSize + tileTextH. Place the button at the bottom of the tile's visual area.
        int cardH = tileSize + tileTextH;
        // Example: tileTop 50, tileSize 96, tileTextH 52 gives cardH 148 and a button top of 172.
        int btnTop = tileTop + cardH - BTN_H - BOTTOM_MARGIN;

        // Bottom-most text drawing (name+author) we compute startY for; account for lines used
        int authorBottomY = textStartY + (nameLines + authorLines) * this.field_22793.field_2000;
        int preferredStatsY = authorBottomY + 4;

        // Clamp statsY so it fits above the button: if there's not enough room, move button down
        int maxStatsBottom = btnTop - 6; // 6px gap
        int desiredStatsBottom = Math.min(preferredStatsY + this.field_22793.field_2000, maxStatsBottom);
        // The stats line has no room between the author text and the button, so the button is
        // pushed below the text height plus one more line and 8 px.
        if (desiredStatsBottom <= authorBottomY) {
            // Not enough room for stats; ensure button doesn't overlap the last text by moving button down a bit
            int minBtnTop = tileTop + (nameLines + authorLines) * this.field_22793.field_2000 + this.field_22793.field_2000 + 8;
            btnTop = Math.max(btnTop, minBtnTop);
        } else {
            // stats drawn; ensure button sits below stats baseline with 6px gap
            int statsY = Math.max(preferredStatsY, Math.min(desiredStatsBottom - this.field_22793.field_2000, btnTop - this.field_22793.field_2000 - 6));
            if (statsY + this.field_22793.field_2000 + 6 > btnTop) {
                // Move button down to respect spacing from stats
                btnTop = statsY + this.field_22793.field_2000 + 6;
            }
        }

        // Maximum allowed top so button's bottom remains at least 4px above the card bottom
        int maxBtnTop = tileTop + cardH - BTN_H - 4;
        // With the example numbers this cap is 174.
        btnTop = Math.min(btnTop, maxBtnTop);
        // Also prevent the button from overlapping the visual image area; ensure a few px below image
        int minBtnTop = tileTop + tileSize + 6;
        // Applied last, so staying 6 px below the image wins over the card-bottom cap when the two
        // conflict. In the example the floor is 152.
        btnTop = Math.max(btnTop, minBtnTop);

        return btnTop;
    }

    /**
     * Shared by method_25394, rebuildWidgetsForRender and method_25401, so tiles, Download buttons
     * and wheel steps use one layout. The local MIN_TILE of 96 hides the field of 88.
     */
    private GridMetrics computeGridMetrics(int width, int height, int scrollOffset, int reservedBottom, int visibleCount) {
        final int ROW_GAP = 18;
        final int MIN_TILE = 96;
        final int SCROLL_W = 16;

        GridMetrics m = new GridMetrics();
        int availableW = Math.max(0, width - PADDING * 2);
        // Counts how many tile-plus-gap slots fit once the missing trailing gap is added back.
        // Width 480 gives availableW 460 and (460 + 12) / 108 = 4 columns.
        int cols = Math.max(1, (availableW + GRID_GAP) / (MIN_TILE + GRID_GAP));
        // Leftover width is spread into the tiles: (460 - 3 * 12) / 4 = 106 px each.
        int tileSize = Math.max(MIN_TILE, (availableW - (cols - 1) * GRID_GAP) / Math.max(1, cols));
        int tileTextH = TILE_TEXT_H;
        int tileTotalH = tileSize + tileTextH + ROW_GAP;

        int listHeight = Math.max(0, height - 90 - reservedBottom);
        // ROW_GAP is added back because the last row needs no trailing gap. Height 360 with
        // reservedBottom 66 gives listHeight 204, and (204 + 18) / 176 = 1 row. At least one row
        // is reported even when none fits.
        int visibleRows = Math.max(1, (listHeight + ROW_GAP) / tileTotalH);
        int visibleSlots = visibleRows * cols;
    int totalRows = (visibleCount + cols - 1) / Math.max(1, cols);

        boolean needsScrollbar = totalRows > visibleRows;

        // Responsive re-evaluate: if scrollbar needed, account for its width
        int availableWAfter = availableW;
        // With a scrollbar the width shrinks by SCROLL_W plus 4, and columns, tile size and rows
        // are recomputed. In the example, 440 still fits 4 columns, now 101 px each.
        // needsScrollbar is re-evaluated only once with the new numbers.
        if (needsScrollbar) {
            availableWAfter = Math.max(0, availableW - SCROLL_W - 4);
            cols = Math.max(1, (availableWAfter + GRID_GAP) / (MIN_TILE + GRID_GAP));
            tileSize = Math.max(MIN_TILE, (availableWAfter - (cols - 1) * GRID_GAP) / Math.max(1, cols));
            tileTotalH = tileSize + tileTextH + ROW_GAP;
            visibleRows = Math.max(1, (listHeight + ROW_GAP) / tileTotalH);
            visibleSlots = visibleRows * cols;
            totalRows = (visibleCount + cols - 1) / Math.max(1, cols);
            needsScrollbar = totalRows > visibleRows;
        }

        int gridTotalWidth = cols * tileSize + (cols - 1) * GRID_GAP;
        // Centres the grid inside the width left after the scrollbar. An odd leftover pixel goes
        // to the right side.
        int gridStartX = PADDING + Math.floorDiv(Math.max(0, availableWAfter - gridTotalWidth), 2);

        // The same clamp as in method_25394: a scrollOffset past the end still yields a full last
        // page.
        int firstRow = Math.max(0, scrollOffset / Math.max(1, cols));
        int maxFirstRow = Math.max(0, totalRows - visibleRows);
        if (firstRow > maxFirstRow) firstRow = maxFirstRow;

        m.cols = cols;
        m.tileSize = tileSize;
        m.tileTextH = tileTextH;
        m.tileTotalH = tileTotalH;
        m.visibleRows = visibleRows;
        m.visibleSlots = visibleSlots;
        m.totalRows = totalRows;
        m.firstRow = firstRow;
        m.gridStartX = gridStartX;
        m.needsScrollbar = needsScrollbar;
        m.reservedRight = needsScrollbar ? SCROLL_W : 0;
        m.availableWAfter = availableWAfter;
        return m;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        List<MapData> visibleMaps = maps.stream()
            .filter(map -> !MapDownloadManager.isDownloaded(map))
            .toList();
        int minSpaceForClose = 30 + 8;
        int minSpaceForDownload = 20 + 8;
        int dynamicReservedBottom = Math.max(RESERVED_BOTTOM, minSpaceForClose + minSpaceForDownload);
        // Compute grid metrics so scrolling by rows maps exactly to grid pixels
        GridMetrics metrics = computeGridMetrics(this.field_22789, this.field_22790, this.scrollOffset, dynamicReservedBottom, visibleMaps.size());
        int cols = metrics.cols;
        // verticalAmount is in "notches" (usually 1 or -1). Ensure steps scale with rows if needed.
        int deltaRows = (int) verticalAmount;
        // Positive verticalAmount is subtracted, so it scrolls toward the top. The offset moves by
        // whole rows: with 4 columns, -1 adds 4.
        int deltaItems = deltaRows * cols;
        // Apply scrolling, clamp index to [0, maxIndex]
        int maxIndex = Math.max(0, visibleMaps.size() - 1);
        // Clamped to the last index only; method_25394 then pulls firstRow back so the last page
        // stays full.
        this.scrollOffset = Math.max(0, Math.min(maxIndex, this.scrollOffset - deltaItems));
        return true;
    }

    private String safeName(MapData map) {
        // Replaces every character outside letters, digits, dot, underscore and hyphen: "my
        // map/v2" becomes "my_map_v2".
        if (map == null || map.id == null) return null;
        return map.id.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    // Mouse handlers for scrollbar dragging. Reads click coordinates via reflection.
    @Override
    public boolean method_25402(class_11909 click, boolean allow) {
        double mouseX = extractClickX(click);
        double mouseY = extractClickY(click);
        // A negative coordinate means it could not be read from click, so the event goes to super.
        if (mouseX < 0 || mouseY < 0) return super.method_25402(click, allow);

        // If click is within scrollbar area
        if (scrollbarWidth > 0
                && mouseX >= scrollbarX && mouseX <= scrollbarX + scrollbarWidth
                && mouseY >= scrollbarY && mouseY <= scrollbarY + scrollbarHeight) {

            // If grabbing the knob, start dragging and record where the grab occured
            if (mouseY >= knobY && mouseY <= knobY + knobHeight) {
                draggingScrollbar = true;
                // Keeping the grab offset stops the knob's top from jumping to the pointer when
                // the drag starts.
                scrollbarGrabOffset = (float) (mouseY - knobY);
            } else {
                // Clicked in track: jump to the clicked position
                float rel = (float) (mouseY - scrollbarY) / (scrollbarHeight - knobHeight);
                rel = Math.max(0f, Math.min(1f, rel));
                // Compute target row using the grid layout
                List<MapData> visibleMaps = this.maps.stream().filter(map -> !MapDownloadManager.isDownloaded(map)).toList();
                int availableW = this.field_22789 - PADDING * 2;
                final int MIN_TILE = 96;
                int cols = Math.max(1, (availableW + GRID_GAP) / (MIN_TILE + GRID_GAP));
                int totalRows = (visibleMaps.size() + cols - 1) / Math.max(1, cols);
                int visibleRows = computeGridMetrics(this.field_22789, this.field_22790, this.scrollOffset, RESERVED_BOTTOM, visibleMaps.size()).visibleRows;
                int maxRowScroll = Math.max(0, totalRows - visibleRows);
                int targetRow = Math.round(rel * Math.max(0, maxRowScroll));
                this.scrollOffset = Math.max(0, Math.min(Math.max(0, visibleMaps.size() - 1), targetRow * cols));
            }
            // Consumes every click on the track so widgets underneath do not also get it.
            return true;
        }
        return super.method_25402(click, allow);
    }

    @Override
    public boolean method_25403(class_11909 click, double mouseX, double mouseY) {
        // If we are dragging the scrollbar, update scrollOffset based on mouse Y (grab offset aware)
        if (draggingScrollbar) {
            float newKnobY = (float) mouseY - scrollbarGrabOffset;
            newKnobY = Math.max(scrollbarY, Math.min(scrollbarY + scrollbarHeight - knobHeight, newKnobY));
            // With no travel room there is no position to map to, and the division below is
            // skipped.
            if (scrollbarHeight - knobHeight > 0) {
                float rel = (newKnobY - scrollbarY) / (scrollbarHeight - knobHeight);
                List<MapData> visibleMaps = this.maps.stream().filter(map -> !MapDownloadManager.isDownloaded(map)).toList();
                int availableW = this.field_22789 - PADDING * 2;
                final int MIN_TILE = 96;
                int cols = Math.max(1, (availableW + GRID_GAP) / (MIN_TILE + GRID_GAP));
                int totalRows = (visibleMaps.size() + cols - 1) / Math.max(1, cols);
                int visibleRows = computeGridMetrics(this.field_22789, this.field_22790, this.scrollOffset, RESERVED_BOTTOM, visibleMaps.size()).visibleRows;
                int targetRow = Math.round(rel * Math.max(0, totalRows - visibleRows));
                this.scrollOffset = Math.max(0, Math.min(Math.max(0, visibleMaps.size() - 1), targetRow * cols));
            }
            return true;
        }
        return super.method_25403(click, mouseX, mouseY);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        if (draggingScrollbar) {
            // The release that ends a drag is consumed.
            draggingScrollbar = false;
            return true;
        }
        return super.method_25406(click);
    }

    // Reflection helpers to extract coordinates from a click object (works across mapping/version differences).
    private double extractClickX(Object click) {
        // Tries getX(), then x(), then a public field x; the first that exists wins. Returns -1
        // when none exists or the lookup or call throws.
        if (click == null) return -1;
        try {
            Class<?> c = click.getClass();
            try {
                java.lang.reflect.Method m = c.getMethod("getX");
                return ((Number) m.invoke(click)).doubleValue();
            } catch (NoSuchMethodException ignored) { }
            try {
                java.lang.reflect.Method m = c.getMethod("x");
                return ((Number) m.invoke(click)).doubleValue();
            } catch (NoSuchMethodException ignored) { }
            try {
                java.lang.reflect.Field f = c.getField("x");
                return ((Number) f.get(click)).doubleValue();
            } catch (NoSuchFieldException ignored) { }
        } catch (Exception ignored) {}
        return -1;
    }

    private double extractClickY(Object click) {
        if (click == null) return -1;
        try {
            Class<?> c = click.getClass();
            try {
                java.lang.reflect.Method m = c.getMethod("getY");
                return ((Number) m.invoke(click)).doubleValue();
            } catch (NoSuchMethodException ignored) { }
            try {
                java.lang.reflect.Method m = c.getMethod("y");
                return ((Number) m.invoke(click)).doubleValue();
            } catch (NoSuchMethodException ignored) { }
            try {
                java.lang.reflect.Field f = c.getField("y");
                return ((Number) f.get(click)).doubleValue();
            } catch (NoSuchFieldException ignored) { }
        } catch (Exception ignored) {}
        return -1;
    }

    @Override
    public void method_25419() {
        // Goes back to parent; does nothing if field_22787 is null.
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent);
        }
    }
}
