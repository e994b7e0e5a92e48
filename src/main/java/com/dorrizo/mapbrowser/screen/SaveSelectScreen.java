/*
 * Lists the subdirectories of the game's saves folder as buttons and, when one is clicked, opens
 * ConfirmUploadScreen for that folder with this screen's parent. Initialization rebuilds the list
 * each time; rendering draws a background, title and, if nothing was found, a notice. Closing
 * returns to the parent.
 */
package com.dorrizo.mapbrowser.screen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class SaveSelectScreen extends class_437 {
    private final class_437 parent;
    private final List<Path> saves = new ArrayList<>();
    private int selected = -1;

    public SaveSelectScreen(class_437 parent) {
        super(class_2561.method_43470("Select save to upload"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // List local saves from the game's run directory
        class_310 mc = class_310.method_1551();
        Path savesDir = mc.field_1697.toPath().resolve("saves");
        // Cleared so a re-initialization does not duplicate entries.
        saves.clear();
        try {
            if (Files.exists(savesDir)) {
                // try-with-resources closes the directory stream.
                try (var entries = Files.list(savesDir)) {
                    entries.filter(Files::isDirectory).forEach(saves::add);
                }
            }
        } catch (Exception ex) {
            // ignore
        }
        int y = 40;
        if (saves.isEmpty()) {
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Back"), b -> this.field_22787.method_1507(parent)).method_46434(this.field_22789 / 2 - 50, this.field_22790 - 40, 100, 20).method_46431());
            return;
        }
        for (int i = 0; i < saves.size(); i++) {
            // Captured per button so each click passes its own list index.
            final int idx = i;
            Path p = saves.get(i);
            String name = p.getFileName().toString();
            this.method_37063(class_4185.method_46430(class_2561.method_43470(name), b -> onSelect(idx)).method_46434(this.field_22789 / 2 - 140, y, 280, 20).method_46431());
            y += 24;
            // Stops adding buttons once the next row passes 80 pixels above the bottom, so later
            // saves get no button.
            if (y > this.field_22790 - 80) break;
        }
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Back"), b -> this.field_22787.method_1507(parent)).method_46434(this.field_22789 / 2 - 50, this.field_22790 - 40, 100, 20).method_46431());
    }

    private void onSelect(int idx) {
        // Rejects indices outside the list.
        if (idx < 0 || idx >= saves.size()) return;
        Path chosen = saves.get(idx);
        // hand off to ConfirmUploadScreen which will prompt for name/description and perform upload
        this.field_22787.method_1507(new ConfirmUploadScreen((MapBrowserScreen) parent, chosen));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // background using configured window size
        try {
            context.method_71278();
            super.method_25420(context, mouseX, mouseY, delta);
        } catch (IllegalStateException e) {
            context.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF101010);
        } catch (Throwable ignored) {
            context.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF101010);
        }
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 8, 0xFFFFC050);
        if (saves.isEmpty()) {
            context.method_27534(this.field_22793, class_2561.method_43470("No local saves found in run/saves"), this.field_22789 / 2, 48, 0xFFCCCCCC);
        }
    }

    @Override
    public void method_25419() {
        // Closing goes back to the parent.
        this.field_22787.method_1507(this.parent);
    }
}
