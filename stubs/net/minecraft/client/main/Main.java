// Stand-in for Minecraft's client main class (not rebuilt here): reads the game's arguments and runs it.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_310;

public class Main {
    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].startsWith("--")) options.put(args[i], args[i + 1]);
        }
        File gameDir = new File(options.getOrDefault("--gameDir", ".")).getAbsoluteFile();
        gameDir.mkdirs();
        class_310 client = new class_310(gameDir, options.getOrDefault("--username", "Player"),
                Integer.parseInt(options.getOrDefault("--width", "854")), Integer.parseInt(options.getOrDefault("--height", "480")));
        client.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        System.exit(0);
    }
}
