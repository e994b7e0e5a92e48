package com.dorrizo.mapbrowser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MapBrowserTest {
    @TempDir
    Path dir;

    private Game openBrowser(String shows) throws Exception {
        Game game = new Game(dir);
        game.send("click Browse Maps");
        game.await(shows);
        return game;
    }

    private void seedWorld(String id, String name, String... namesAndContents) throws Exception {
        Game.seed(dir, "maps", Game.entry(id, name), Game.zip(namesAndContents));
    }

    private Path save(String name, byte[] regionFile) throws Exception {
        Path world = dir.resolve("game/saves").resolve(name);
        Files.createDirectories(world.resolve("region"));
        Files.writeString(world.resolve("level.dat"), "level of " + name);
        Files.write(world.resolve("region/r.0.0.mca"), regionFile);
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", world.resolve("icon.png").toFile());
        return world;
    }

    /** Opens the upload screen of a save and types its description. */
    private void fillUploadForm(Game game, String save, String description) throws Exception {
        game.send("click Upload");
        game.click(game.send("click " + save), "field \"Description\"", 0);
        game.send("type " + description);
    }

    @Test
    void showsTheFirstPageWithoutWorldsAlreadySaved() throws Exception {
        for (int i = 0; i <= 50; i++) seedWorld("m" + i, "Map " + i, "level.dat", "x");
        Files.createDirectories(dir.resolve("game/saves/m1"));
        try (Game game = openBrowser("\"Maps: 49\"")) {
            String frame = game.await("\"Map 0\"");
            assertTrue(frame.contains("\"by Alex\"") && frame.contains("\"Downloads: 0\"") && !frame.contains("\"Map 1\""), frame);
            frame = game.send("scroll -1");
            assertTrue(frame.contains("\"Map 8\"") && !frame.contains("\"Map 0\""), frame);
        }
    }

    @Test
    void searchNarrowsAndAnEmptySearchShowsAll() throws Exception {
        seedWorld("k1", "Castle Keep", "level.dat", "x");
        seedWorld("s1", "Sky Farm", "level.dat", "x");
        try (Game game = openBrowser("\"Maps: 2\"")) {
            game.click(game.send("wait 0"), "field \"Search\"", 0);
            game.send("type keep");
            game.send("click Search");
            String frame = game.await("\"Maps: 1\"");
            assertTrue(frame.contains("\"Castle Keep\"") && !frame.contains("\"Sky Farm\""), frame);
            game.click(frame, "field \"Search\"", 0);
            game.send("clear");
            game.send("click Search");
            game.await("\"Maps: 2\"");
        }
    }

    @Test
    void thumbnailIsDrawnInTheTile() throws Exception {
        JsonObject entry = Game.entry("t1", "Red World");
        entry.addProperty("thumbnail", "/thumbnails/t1.png");
        Game.seed(dir, "maps", entry, Game.zip("level.dat", "x"));
        BufferedImage red = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++) for (int y = 0; y < 32; y++) red.setRGB(x, y, 0xFF0000);
        Files.createDirectories(dir.resolve("backend/maps/thumbnails"));
        ImageIO.write(red, "png", dir.resolve("backend/maps/thumbnails/t1.png").toFile());
        try (Game game = openBrowser("\"Red World\"")) {
            Path shot = dir.resolve("shot.png");
            for (int i = 0; i < 50; i++) {
                game.send("wait 100");
                game.send("shot " + shot);
                // the tile's picture sits 8 px under the top of the first tile, centred in it
                if ((ImageIO.read(shot.toFile()).getRGB(60, 100) & 0xFFFFFF) == 0xFF0000) return;
            }
            throw new AssertionError("no thumbnail drawn\n" + game.log());
        }
    }

    @Test
    void thumbnailsThatNeverArriveDoNotFreezeTheGame() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            for (int i = 0; i < 7; i++) {
                JsonObject entry = Game.entry("h" + i, "Map " + i);
                entry.addProperty("thumbnail", "http://127.0.0.1:" + silent.getLocalPort() + "/t.png");
                Game.seed(dir, "maps", entry, Game.zip("level.dat", "x"));
            }
            try (Game game = new Game(dir)) {
                game.send("click Browse Maps");
                assertTimeoutPreemptively(Duration.ofSeconds(15), () -> game.await("\"Map 6\""));
            }
        }
    }

    @Test
    void downloadExtractsTheWorldWithoutDatapacks() throws Exception {
        seedWorld("w1", "Island", "level.dat", "island", "region/r.0.0.mca", "blocks", "datapacks/pack/pack.mcmeta", "{}");
        try (Game game = openBrowser("\"Island\"")) {
            game.send("click Download");
            game.await("toast Map Download Complete: Extracted to: w1");
            assertTrue(game.send("wait 0").contains("\"Maps: 0\""));
            Path world = game.gameDir.resolve("saves/w1");
            assertEquals("island", Files.readString(world.resolve("level.dat")));
            assertTrue(Files.exists(world.resolve("region/r.0.0.mca")));
            assertFalse(Files.exists(world.resolve("datapacks/pack")));
            assertFalse(Files.exists(game.gameDir.resolve("saves/w1.zip")));
        }
    }

    @Test
    void datapacksAreKeptWhenAllowed() throws Exception {
        seedWorld("w1", "Island", "level.dat", "island", "datapacks/pack/pack.mcmeta", "{}");
        try (Game game = openBrowser("\"Island\"")) {
            assertTrue(game.send("click ✓ Remove Datapacks").contains("button \"✗ Allow Datapacks\""));
            game.send("click Download");
            game.await("toast Map Download Complete");
            assertTrue(Files.exists(game.gameDir.resolve("saves/w1/datapacks/pack/pack.mcmeta")));
        }
    }

    @Test
    void dangerousFilesAndPathsAreBlocked() throws Exception {
        seedWorld("bad", "Bad", "level.dat", "x", "run.exe", "MZ");
        seedWorld("sneaky", "Sneaky", "level.dat", "x", "../escape.txt", "out");
        try (Game game = openBrowser("\"Sneaky\"")) {
            game.click(game.send("wait 0"), "button \"Download\"", 0);
            game.await("toast Download Blocked: Download blocked: dangerous file(s) found: run.exe");
            game.click(game.send("wait 0"), "button \"Download\"", 1);
            game.await("toast Download Blocked: Download blocked: malicious path(s) detected: ../escape.txt");
            try (var saves = Files.list(game.gameDir.resolve("saves"))) {
                assertEquals(0, saves.count());
            }
            assertFalse(Files.exists(game.gameDir.resolve("escape.txt")));
            assertTrue(game.send("wait 0").contains("\"Maps: 2\""));
        }
    }

    @Test
    void aWorldZippedInOneFolderIsMovedUp() throws Exception {
        seedWorld("n1", "Nested", "Nested World/level.dat", "nested", "Nested World/region/r.0.0.mca", "blocks",
                "Nested World/datapacks/pack/pack.mcmeta", "{}");
        try (Game game = openBrowser("\"Nested\"")) {
            game.send("click Download");
            game.await("toast Map Download Complete");
            Path world = game.gameDir.resolve("saves/n1");
            assertEquals("nested", Files.readString(world.resolve("level.dat")));
            assertTrue(Files.exists(world.resolve("region/r.0.0.mca")));
            assertFalse(Files.exists(world.resolve("Nested World")));
            assertFalse(Files.exists(world.resolve("datapacks/pack")));
        }
    }

    @Test
    void aZipThatExpandsTooMuchIsNotExtracted() throws Exception {
        seedWorld("z1", "Zeros", "level.dat", "x", "region/r.0.0.mca", "0".repeat(1_000_000));
        try (Game game = openBrowser("\"Zeros\"")) {
            game.send("click Download");
            String frame = game.send("wait 3000");
            assertFalse(frame.contains("toast Map Download Complete"), frame);
            assertFalse(Files.exists(game.gameDir.resolve("saves/z1")));
            assertFalse(Files.exists(game.gameDir.resolve("saves/z1.zip")));
        }
    }

    @Test
    void uploadedWorldIsListedAndDownloadsTheSame() throws Exception {
        Path world = save("MyWorld", new byte[] {7, 7, 7});
        try (Game game = openBrowser("\"Maps: 0\"")) {
            fillUploadForm(game, "MyWorld", "An island");
            game.send("click Upload");
            game.await("toast Upload complete: MyWorld");

            JsonObject entry = Game.entries(dir, "maps").get(0).getAsJsonObject();
            assertEquals("MyWorld", entry.get("name").getAsString());
            assertEquals("An island", entry.get("description").getAsString());
            assertEquals(System.getProperty("user.name"), entry.get("author").getAsString());
            assertEquals("MyWorld.zip", entry.get("filename").getAsString());
            assertTrue(Files.exists(dir.resolve("backend/maps/thumbnails").resolve(entry.get("id").getAsString() + ".png")));

            game.send("click Cancel");
            game.await("\"MyWorld\"");
            game.send("click Download");
            game.await("toast Map Download Complete");
            Path copy = game.gameDir.resolve("saves").resolve(entry.get("id").getAsString());
            assertArrayEquals(Files.readAllBytes(world.resolve("level.dat")), Files.readAllBytes(copy.resolve("level.dat")));
            assertArrayEquals(Files.readAllBytes(world.resolve("region/r.0.0.mca")), Files.readAllBytes(copy.resolve("region/r.0.0.mca")));
        }
    }

    @Test
    void uploadNeedsADescription() throws Exception {
        save("MyWorld", new byte[] {1});
        try (Game game = openBrowser("\"Maps: 0\"")) {
            game.send("click Upload");
            String frame = game.send("resize 854 480");
            assertEquals(1, frame.split("button \"MyWorld\"", -1).length - 1, frame);
            frame = game.send("click MyWorld");
            assertTrue(frame.contains("button \"Upload\" 457,440 120x20 inactive"), frame);
            game.click(frame, "field \"Description\"", 0);
            assertTrue(game.send("type x").contains("button \"Upload\" 457,440 120x20\n"));
            assertTrue(game.send("clear").contains("button \"Upload\" 457,440 120x20 inactive"));
        }
    }

    @Test
    void uploadToAnUnreachableBackendFails() throws Exception {
        save("MyWorld", new byte[] {1});
        try (Game game = openBrowser("\"Maps: 0\"")) {
            fillUploadForm(game, "MyWorld", "An island");
            game.maps.stop();
            game.send("click Upload");
            game.await("toast Upload failed: See log");
        }
    }

    @Test
    void cancelledUploadStoresNothing() throws Exception {
        byte[] big = new byte[48 * 1024 * 1024];
        new Random(1).nextBytes(big);
        save("BigWorld", big);
        try (Game game = openBrowser("\"Maps: 0\"")) {
            fillUploadForm(game, "BigWorld", "Too big");
            assertTrue(game.send("click Upload").contains("button \"Cancel upload\" 417,440 120x20\n"));
            game.send("click Cancel upload");
            game.await("toast Upload canceled: BigWorld");
            assertEquals(0, Game.entries(dir, "maps").size());
            try (var files = Files.list(dir.resolve("backend/maps/files"))) {
                assertEquals(0, files.count());
            }
        }
    }
}
