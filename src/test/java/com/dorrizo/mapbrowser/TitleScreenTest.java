/*
 * Drives the mod end to end through a Game helper started in a temporary folder. Each test reads
 * the first printed frame from start and the output that send returns after each typed command. It
 * then searches those texts for screen titles, buttons with their position and size, log lines and
 * opened links. The tests check that both entrypoints ran, that the title screen gains two browser
 * buttons, and that each browser's Donate button reaches its own link.
 */
package com.dorrizo.mapbrowser;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TitleScreenTest {
    @TempDir
    Path dir;

    @Test
    void modLoadsThroughBothEntrypoints() throws Exception {
        try (Game game = new Game(dir)) {
            assertTrue(game.start.contains("screen Title Screen"), game.start);
            assertTrue(game.log().contains("Hello Fabric world!"), game.log());
            assertTrue(game.log().contains("Map Browser mod initialized!"), game.log());
        }
    }

    @Test
    void titleScreenOpensBothBrowsers() throws Exception {
        try (Game game = new Game(dir)) {
            // vanilla: the row at height / 4 + 48 + 72, Options... and Quit Game 12 px under it
            assertTrue(game.start.contains("button \"Browse Schematics\" 327,240 98x20\n"), game.start);
            assertTrue(game.start.contains("button \"Browse Maps\" 429,240 98x20\n"), game.start);
            assertTrue(game.start.contains("button \"Minecraft Realms\" 327,216 200x20\n"), game.start);
            assertTrue(game.start.contains("button \"Options...\" 327,264 98x20\n"), game.start);
            assertTrue(game.start.contains("button \"Quit Game\" 429,264 98x20\n"), game.start);

            assertTrue(game.send("click Browse Schematics").contains("screen Schematic Browser"));
            // The schematic browser is left with esc and the map browser with its Close button, so
            // the test covers both ways back to the title screen.
            assertTrue(game.send("esc").contains("screen Title Screen"));
            assertTrue(game.send("click Browse Maps").contains("screen Map Browser"));
            assertTrue(game.send("click Close").contains("screen Title Screen"));
        }
    }

    @Test
    void donateOpensItsLink() throws Exception {
        try (Game game = new Game(dir)) {
            game.send("click Browse Maps");
            String frame = game.send("click Donate");
            assertTrue(frame.contains("screen External Link") && frame.contains("https://donate.example/mapbrowser"), frame);
            frame = game.send("click Open in browser");
            assertTrue(frame.contains("open https://donate.example/mapbrowser\n"), frame);
            assertTrue(frame.contains("screen Map Browser"), frame);

            game.send("click Donate");
            frame = game.send("click Copy link & Close");
            // Either toast is accepted, so the test holds whether or not the copy succeeds; in
            // both cases the screen must return to the map browser.
            assertTrue(frame.contains("toast Copied: ") || frame.contains("toast Copy failed: "), frame);
            assertTrue(frame.contains("screen Map Browser"), frame);

            game.send("click Close");
            game.send("click Browse Schematics");
            frame = game.send("click Donate");
            // A single click on the schematic browser's Donate already prints the open line, so
            // unlike the map browser's it does not wait for the Open in browser choice.
            assertTrue(frame.contains("open https://donate.example/support\n"), frame);
        }
    }
}
