package com.dorrizo.mapbrowser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchematicBrowserTest {
    @TempDir
    Path dir;

    private void seed(String id, String name, String... tags) throws Exception {
        JsonObject entry = Game.entry(id, name);
        entry.addProperty("filename", id + ".schem");
        JsonArray tagArray = new JsonArray();
        for (String tag : tags) tagArray.add(tag);
        entry.add("tags", tagArray);
        Game.seed(dir, "schematics", entry, ("schematic " + id).getBytes(StandardCharsets.UTF_8));
    }

    /** Fills the upload form: the name and description, then the file (if any) and tags, which lay the form out again. */
    private void fillUploadForm(Game game, String file, String... tags) throws Exception {
        game.send("click Browse Schematics");
        game.send("click Upload Schematic");
        game.send("click Name");
        game.send("type Tower");
        game.send("click Description");
        game.send("type A tall tower");
        if (file != null) {
            assertTrue(game.send("click Select File").contains("screen Select Schematic File"));
            game.send("click " + file);
        }
        for (String tag : tags) game.send("click " + tag);
    }

    @Test
    void listsWhatTheBackendHoldsAndCachesIt() throws Exception {
        seed("c1", "Castle", "castle", "medieval");
        seed("f1", "Farm", "farm");
        try (Game game = new Game(dir)) {
            game.send("click Browse Schematics");
            String frame = game.await("\"Castle\"");
            assertTrue(frame.contains("\"by Alex | 0 downloads\""), frame);
            assertTrue(frame.contains("\"castle, medieval\""), frame);
            assertTrue(frame.contains("\"Farm\""), frame);
            assertTrue(Files.readString(game.gameDir.resolve("schematics/.schematic_cache.json")).contains("Castle"));
        }
    }

    @Test
    void aFailedLoadEndsTheLoading() throws Exception {
        try (Game game = new Game(dir)) {
            int port = game.schematics.port();
            game.schematics.stop();
            HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0); // answers 404
            empty.start();
            try {
                game.send("click Browse Schematics");
                String frame = game.await("toast Loading Failed: HTTP 404");
                assertTrue(frame.contains("\"No schematics found\"") && !frame.contains("\"Loading...\""), frame);
            } finally {
                empty.stop(0);
            }
        }
    }

    @Test
    void searchAndTagsNarrowTheList() throws Exception {
        seed("c1", "Castle", "castle");
        seed("f1", "Farm", "farm");
        seed("h1", "House", "house");
        try (Game game = new Game(dir)) {
            game.send("click Browse Schematics");
            game.await("\"House\"");
            game.send("click Search");
            String frame = game.send("type about cas");
            assertTrue(frame.contains("\"Castle\"") && !frame.contains("\"Farm\""), frame);
            frame = game.send("click castle");
            assertTrue(frame.contains("field \"Search\" 10,10 200x20 text=\"about cas\""), frame);
            game.send("click ✓ castle");
            game.send("click Search");
            game.send("clear");
            frame = game.send("click farm");
            assertTrue(frame.contains("\"Farm\"") && !frame.contains("\"Castle\""), frame);
            frame = game.send("click castle");
            assertTrue(frame.contains("\"Farm\"") && frame.contains("\"Castle\"") && !frame.contains("\"House\""), frame);
        }
    }

    @Test
    void pagesAndWheelMoveThroughTheList() throws Exception {
        for (int i = 1; i <= 7; i++) seed("s" + i, "Schematic " + i);
        try (Game game = new Game(dir)) {
            game.send("click Browse Schematics");
            assertTrue(game.await("\"Schematic 1\"").contains("\"Showing 1-5 of 7\""));
            String frame = game.send("click Next >");
            assertTrue(frame.contains("\"Showing 6-7 of 7\"") && frame.contains("\"Schematic 7\""), frame);
            assertTrue(game.send("click < Prev").contains("\"Showing 1-5 of 7\""));
            frame = game.send("scroll -1");
            assertTrue(frame.contains("\"Showing 2-6 of 7\"") && !frame.contains("\"Schematic 1\""), frame);
        }
    }

    @Test
    void refreshFetchesAgainPastTheCache() throws Exception {
        seed("c1", "Castle");
        try (Game game = new Game(dir)) {
            game.send("click Browse Schematics");
            game.await("\"by Alex | 0 downloads\"");
            game.send("click Download");
            game.await("toast Download Complete");
            game.send("click Back");
            game.send("click Browse Schematics");
            String frame = game.await("\"Castle\"");
            assertTrue(frame.contains("\"by Alex | 0 downloads\""), frame);
            game.send("click Refresh");
            game.await("\"by Alex | 1 downloads\"");
        }
    }

    @Test
    void downloadSavesTheFileUnderItsServerName() throws Exception {
        JsonObject entry = Game.entry("c1", "Castle");
        entry.addProperty("filename", "castle_v2.litematic");
        byte[] data = {1, 2, 3, 4, 5};
        Game.seed(dir, "schematics", entry, data);
        try (Game game = new Game(dir)) {
            game.send("click Browse Schematics");
            game.await("\"Castle\"");
            game.send("click Download");
            game.await("toast Downloading...: Fetching Castle");
            game.await("toast Download Complete: Saved to schematics/castle_v2.litematic");
            assertArrayEquals(data, Files.readAllBytes(game.gameDir.resolve("schematics/castle_v2.litematic")));
        }
    }

    @Test
    void downloadOfAnUnknownIdFails() throws Exception {
        // a cached list can name a schematic the server no longer has
        Path cache = dir.resolve("game/schematics/.schematic_cache.json");
        Files.createDirectories(cache.getParent());
        Files.writeString(cache, "[" + Game.entry("gone", "Ghost") + "]");
        try (Game game = new Game(dir)) {
            game.send("click Browse Schematics");
            game.await("\"Ghost\"");
            game.send("click Download");
            game.await("toast Download Failed: Download failed: HTTP 404");
            assertFalse(Files.exists(game.gameDir.resolve("schematics/gone.zip")));
        }
    }

    @Test
    void uploadPostsTheChosenFileWithItsTags() throws Exception {
        byte[] data = "tower blocks".getBytes(StandardCharsets.UTF_8);
        Files.createDirectories(dir.resolve("game/schematics"));
        Files.write(dir.resolve("game/schematics/tower.schem"), data);
        try (Game game = new Game(dir)) {
            fillUploadForm(game, "tower.schem", "castle");
            game.send("click Upload");
            String frame = game.await("screen Schematic Browser");
            assertTrue(game.await("\"Tower\"").contains("\"by Steve | 0 downloads\""), frame);

            JsonObject entry = Game.entries(dir, "schematics").get(0).getAsJsonObject();
            assertEquals("Tower", entry.get("name").getAsString());
            assertEquals("A tall tower", entry.get("description").getAsString());
            assertEquals("Steve", entry.get("author").getAsString());
            assertEquals("[\"castle\"]", entry.get("tags").toString());
            assertEquals("tower.schem", entry.get("filename").getAsString());
            assertArrayEquals(data, Files.readAllBytes(dir.resolve("backend/schematics/files").resolve(entry.get("id").getAsString())));
        }
    }

    @Test
    void uploadToAnUnreachableBackendFails() throws Exception {
        Files.createDirectories(dir.resolve("game/schematics"));
        Files.write(dir.resolve("game/schematics/tower.schem"), new byte[] {1});
        try (Game game = new Game(dir)) {
            fillUploadForm(game, "tower.schem");
            game.schematics.stop();
            game.send("click Upload");
            assertTrue(game.await("toast Upload Failed").contains("screen Upload Schematic"));
        }
    }

    @Test
    void uploadWithoutAFileSendsNothing() throws Exception {
        try (Game game = new Game(dir)) {
            fillUploadForm(game, null);
            game.send("click Upload");
            String frame = game.send("wait 500");
            assertTrue(frame.contains("screen Upload Schematic") && !frame.contains("toast"), frame);
            assertEquals(0, Game.entries(dir, "schematics").size());
        }
    }
}
