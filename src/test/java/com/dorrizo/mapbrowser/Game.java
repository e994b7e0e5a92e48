package com.dorrizo.mapbrowser;

import static org.junit.jupiter.api.Assertions.fail;

import backend.Backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The game with the mod, started through the launcher as users start it, pointed at both backends on
 * 127.0.0.1, and played by typed commands. The game folder is dir/game, the backends' data dir/backend/*.
 */
final class Game implements AutoCloseable {
    final Path dir;
    final Path gameDir;
    final Backend maps;
    final Backend schematics;
    final String start;
    private final Process process;
    private final PrintWriter commands;
    private final BufferedReader screen;
    private String last;

    Game(Path dir) throws IOException {
        this.dir = dir;
        this.gameDir = dir.resolve("game");
        maps = new Backend(0, dir.resolve("backend/maps"));
        schematics = new Backend(0, dir.resolve("backend/schematics"));
        String classPath = "target/classes" + File.pathSeparator + Files.readString(Path.of("target/classpath.txt")).trim();
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dmapbrowser.backendUrl=http://127.0.0.1:" + maps.port(),
                "-Dmapbrowser.schematicsBackendUrl=http://127.0.0.1:" + schematics.port(),
                "-cp", classPath, "net.fabricmc.loader.impl.launch.knot.KnotClient",
                "--gameDir", gameDir.toString(), "--username", "Steve")
                .redirectError(dir.resolve("game.log").toFile())
                .start();
        commands = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        screen = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        start = last = read();
    }

    /** Types one command and returns what the game printed for it, ending with the screen it now shows. */
    String send(String command) throws IOException {
        commands.println(command);
        return last = read();
    }

    /** Lets background work run until the game prints the text (the last command's output counts too). */
    String await(String text) throws IOException {
        for (int i = 0; i < 100 && !last.contains(text); i++) {
            send("wait 100");
        }
        if (last.contains(text)) return last;
        return fail("never showed " + text + "\n" + send("wait 0") + log());
    }

    /** Clicks the middle of the n-th widget whose line starts with the prefix, as 'button "Download"'. */
    String click(String frame, String prefix, int n) throws IOException {
        Matcher m = Pattern.compile("  " + Pattern.quote(prefix) + " (\\d+),(\\d+) (\\d+)x(\\d+)").matcher(frame);
        for (int i = 0; i <= n; i++) {
            if (!m.find()) fail("no " + prefix + " #" + n + " in\n" + frame);
        }
        int x = Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(3)) / 2;
        int y = Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(4)) / 2;
        return send("click " + x + " " + y);
    }

    String log() throws IOException {
        return Files.readString(dir.resolve("game.log"));
    }

    private String read() throws IOException {
        StringBuilder out = new StringBuilder();
        String line;
        while ((line = screen.readLine()) != null) {
            out.append(line).append('\n');
            if (line.equals("end")) return out.toString();
        }
        return fail("the game ended:\n" + out + log());
    }

    @Override
    public void close() throws Exception {
        commands.println("quit");
        if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly();
        maps.stop();
        schematics.stop();
    }

    /** A backend entry as an upload makes it; its file is named after its id. */
    static JsonObject entry(String id, String name) {
        JsonObject entry = new JsonObject();
        entry.addProperty("id", id);
        entry.addProperty("name", name);
        entry.addProperty("description", "About " + name);
        entry.addProperty("author", "Alex");
        entry.addProperty("filename", id + ".zip");
        entry.addProperty("uploadDate", "2026-01-01T00:00:00Z");
        entry.addProperty("downloads", 0);
        return entry;
    }

    /** Puts an entry and its file in a backend's data folder (maps or schematics) before the game starts. */
    static void seed(Path dir, String backend, JsonObject entry, byte[] file) throws IOException {
        Path data = dir.resolve("backend").resolve(backend);
        Path index = data.resolve("entries.json");
        Files.createDirectories(data.resolve("files"));
        JsonArray entries = Files.exists(index) ? JsonParser.parseString(Files.readString(index)).getAsJsonArray() : new JsonArray();
        entries.add(entry);
        Files.writeString(index, entries.toString());
        Files.write(data.resolve("files").resolve(entry.get("id").getAsString()), file);
    }

    static JsonArray entries(Path dir, String backend) throws IOException {
        Path index = dir.resolve("backend").resolve(backend).resolve("entries.json");
        return Files.exists(index) ? JsonParser.parseString(Files.readString(index)).getAsJsonArray() : new JsonArray();
    }

    /** A zip of the given names and contents, in pairs. */
    static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
