// Stand-in for Minecraft's MinecraftClient (not rebuilt here). It holds the run directory, the screen,
// the session and the toasts, runs the tasks handed to its main thread, and is played by typed commands:
// one a line on standard input, after which it prints what the screen shows.
package net.minecraft;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.imageio.ImageIO;

public class class_310 {
    private static class_310 instance;
    public final File field_1697;
    public class_746 field_1724;
    public class_437 field_1755;
    final class_327 textRenderer = new class_327();
    private final class_374 toastManager = new class_374();
    private final class_320 session;
    private int width;
    private int height;
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private boolean running = true;
    private class_332 frame;
    private int mouseX = -1;
    private int mouseY = -1;

    public class_310(File runDirectory, String username, int width, int height) {
        this.field_1697 = runDirectory;
        this.session = new class_320(username);
        this.width = width;
        this.height = height;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_320 method_1548() {
        return session;
    }

    public class_374 method_1566() {
        return toastManager;
    }

    /**
     * A null screen always becomes a new class_442 in this stub, whereas the game only puts a
     * screen in place of null when no world is loaded or the player is dead; the old screen is
     * also replaced here without the removed call the game makes on it.
     */
    public void method_1507(class_437 screen) {
        if (screen == null) screen = new class_442();
        field_1755 = screen;
        screen.init(this, width, height);
    }

    public void method_1592() {
        running = false;
    }

    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    private void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /**
     * Unlike the game's own loop, which ticks and renders continuously, nothing advances here
     * between input lines: each command is followed by the queued tasks, one method_25393 call on
     * the screen and one printed render.
     */
    public void run(BufferedReader input) throws IOException, InterruptedException {
        method_1507(null);
        render();
        String line;
        while (running && (line = input.readLine()) != null) {
            command(line.trim());
            if (!running) break;
            runTasks();
            field_1755.method_25393();
            render();
        }
    }

    private void command(String line) throws IOException, InterruptedException {
        String[] parts = line.split(" ", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "click" -> click(arg);
            case "type" -> arg.chars().forEach(c -> field_1755.charTyped((char) c));
            case "clear" -> {
                if (field_1755.focused instanceof class_342 field) field.method_1852("");
            }
            case "scroll" -> field_1755.method_25401(mouseX, mouseY, 0, Double.parseDouble(arg));
            case "esc" -> field_1755.method_25419();
            case "resize" -> {
                String[] size = arg.split(" ");
                width = Integer.parseInt(size[0]);
                height = Integer.parseInt(size[1]);
                field_1755.init(this, width, height);
            }
            case "wait" -> {
                long end = System.currentTimeMillis() + Long.parseLong(arg);
                while (System.currentTimeMillis() < end) {
                    runTasks();
                    Thread.sleep(10);
                }
            }
            case "shot" -> ImageIO.write(frame.image, "png", new File(arg));
            case "quit" -> running = false;
            default -> System.out.println("unknown command: " + line);
        }
    }

    /** Clicks a point ("X Y"), or the middle of the first visible widget with that label, buttons first. */
    private void click(String arg) {
        String[] point = arg.split(" ");
        if (point.length == 2 && point[0].matches("\\d+") && point[1].matches("\\d+")) {
            mouseX = Integer.parseInt(point[0]);
            mouseY = Integer.parseInt(point[1]);
        } else {
            class_339 widget = field_1755.method_25396().stream()
                    .filter(child -> child instanceof class_339 w && w.field_22764 && w.message.getString().equals(arg))
                    .map(child -> (class_339) child)
                    .min(Comparator.comparing(w -> !(w instanceof class_4185)))
                    .orElse(null);
            if (widget == null) {
                System.out.println("no widget \"" + arg + "\"");
                return;
            }
            mouseX = widget.x + widget.width / 2;
            mouseY = widget.y + widget.height / 2;
        }
        class_437 screen = field_1755;
        class_11909 click = new class_11909(mouseX, mouseY);
        screen.method_25402(click, false);
        screen.method_25406(click);
    }

    private void render() {
        frame = new class_332(width, height, textRenderer);
        field_1755.method_25420(frame, mouseX, mouseY, 0);
        frame.method_71278();
        field_1755.method_25394(frame, mouseX, mouseY, 0);
        StringBuilder out = new StringBuilder("screen ").append(field_1755.field_22785.getString()).append('\n');
        frame.texts.forEach(text -> out.append("  ").append(text).append('\n'));
        field_1755.method_25396().forEach(child -> out.append("  ").append(child).append('\n'));
        System.out.println(out.append("end"));
    }
}
