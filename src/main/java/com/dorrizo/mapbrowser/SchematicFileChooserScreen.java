/*
 * Lists the .schem, .litematic and .nbt files in the schematics folder under the game directory,
 * matching the extension in any letter case, and shows one button per file in a list scrolled by
 * the mouse wheel. The file list is read once, in the constructor. method_25426 turns the slice
 * starting at scrollOffset into buttons. Picking a file passes that File to the Callback and then
 * hands parent to method_1507, which the Back button also does. When nothing matches, method_25394
 * draws a grey message in the middle of the screen.
 */
package com.dorrizo.mapbrowser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class SchematicFileChooserScreen extends class_437 {
    private static final int PADDING = 10;
    private static final int BUTTON_HEIGHT = 20;
    /**
     * Vertical step per row; each file button is ITEM_HEIGHT - 2 = 23 px tall, which leaves a 2 px
     * gap between rows.
     */
    private static final int ITEM_HEIGHT = 25;
    private final class_437 parent;
    private final Callback callback;
    /**
     * Filled only by loadSchematicFiles, in whatever order listFiles returns, which java.io.File
     * does not guarantee.
     */
    private List<File> schematicFiles = new ArrayList<>();
    /**
     * Index of the first file shown; method_25401 keeps it between 0 and size minus rows per page.
     */
    private int scrollOffset = 0;

    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    public interface Callback {
        void onFileSelected(File file);
    }
    
    public SchematicFileChooserScreen(class_437 parent, Callback callback) {
        super(class_2561.method_43470("Select Schematic File"));
        this.parent = parent;
        this.callback = callback;
        loadSchematicFiles();
    }
    
    private void loadSchematicFiles() {
        File gameDir = FabricLoader.getInstance().getGameDir().toFile();
        File schematicsFolder = new File(gameDir, "schematics");
        schematicsFolder.mkdirs();

        File[] files = schematicsFolder.listFiles((dir, name) -> 
            name.toLowerCase().endsWith(".schem") || 
            name.toLowerCase().endsWith(".litematic") ||
            name.toLowerCase().endsWith(".nbt")
        );
        
        // listFiles returns null when the path is not a directory or cannot be read, and the list
        // then stays empty.
        if (files != null) {
            schematicFiles.addAll(Arrays.asList(files));
        }
    }
    
    @Override
    protected void method_25426() {
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Back"), button -> 
                        this.field_22787.method_1507(this.parent)
                )
                .method_46434(PADDING, this.field_22790 - PADDING - BUTTON_HEIGHT, 100, BUTTON_HEIGHT).method_46431());

        // Rows fit in the height minus 100 px; for example, a field_22790 of 240 gives 140 / 25 =
        // 5 rows.
        int listHeight = this.field_22790 - 100;
        int itemsPerPage = listHeight / ITEM_HEIGHT;
        
        int y = 50;
        // The min stops at the end of the list when fewer than a full page of files remain after
        // scrollOffset.
        for (int i = scrollOffset; i < Math.min(scrollOffset + itemsPerPage, schematicFiles.size()); i++) {
            File file = schematicFiles.get(i);
            
            // The lambda captures this iteration's file, so each button reports its own file.
            class_4185 fileButton = class_4185.method_46430(class_2561.method_43470(file.getName()), button -> {
                        callback.onFileSelected(file);
                        this.field_22787.method_1507(this.parent);
                    })
                    .method_46434(PADDING, y, this.field_22789 - PADDING * 2, ITEM_HEIGHT - 2)
                    .method_46431();
            
            this.method_37063(fileButton);
            y += ITEM_HEIGHT;
        }
    }
    
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);

        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, PADDING, 0xFFFFFFFF);
        
        if (schematicFiles.isEmpty()) {
            context.method_25300(this.field_22793, 
                    "No schematic files found in ~/.minecraft/schematics/", 
                    this.field_22789 / 2, this.field_22790 / 2, 0xFFAAAAAA);
        }
    }
    
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // This uses the same formula as method_25426, so the scroll range matches the number of
        // rows actually built.
        int itemsPerPage = (this.field_22790 - 100) / ITEM_HEIGHT;
        // For example, 12 files with 5 rows give a maxScroll of 7; with 5 or fewer files it stays
        // 0.
        int maxScroll = Math.max(0, schematicFiles.size() - itemsPerPage);
        // The wheel amount is subtracted, so a positive value moves toward the start; the int cast
        // truncates, so 0.5 from offset 3 gives (int) 2.5 = 2.
        scrollOffset = Math.max(0, Math.min(maxScroll, (int) (scrollOffset - verticalAmount)));
        // The new offset only takes effect when method_25426 builds the buttons again.
        this.method_41843();
        return true;
    }
}
