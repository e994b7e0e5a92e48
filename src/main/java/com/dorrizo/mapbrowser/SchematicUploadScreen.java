/*
 * Builds a form for uploading a schematic, with a name, a description, an author, a file and a set
 * of tags, and hands the result to SchematicUploadManager. Choosing a file or toggling a tag calls
 * method_41843, which runs method_25426 again, so the layout is rebuilt from the current state.
 * The text already typed is carried over, and selectedFile and selectedTags keep the rest of the
 * state between rebuilds. On success the upload clears the schematic cache, reloads the parent if
 * it is a SchematicBrowserScreen, and then returns to the parent.
 */
package com.dorrizo.mapbrowser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class SchematicUploadScreen extends class_437 {
    private static final int PADDING = 10;
    private static final int BUTTON_HEIGHT = 20;
    /**
     * The tag buttons are laid out in this array's order, so later tags are the first to be
     * dropped when the screen is short.
     */
    private static final String[] AVAILABLE_TAGS = {
        "building", "farm", "house", "redstone", "decoration", "castle", "modern", "medieval"
    };
    
    private final class_437 parent;
    private class_342 nameField;
    private class_342 descriptionField;
    private class_342 authorField;
    private File selectedFile;
    /**
     * Lasts across rebuilds because method_25426 never resets it, and each tag button toggles one
     * entry here.
     */
    private Set<String> selectedTags = new HashSet<>();
    
    public SchematicUploadScreen(class_437 parent) {
        super(class_2561.method_43470("Upload Schematic"));
        this.parent = parent;
    }
    
    @Override
    protected void method_25426() {
        int maxWidth = field_22789 - (PADDING * 2);
        // The width is capped at 300 but shrinks on narrow screens; for example, a width of 250
        // gives 250 − 20 = 230.
        int fieldWidth = Math.min(300, maxWidth);
        int centerX = field_22789 / 2;
        int startY = 40;
        // The old widgets' text is read before they are replaced, so a rebuild keeps what was
        // typed. On the first run the fields are null, so the name and description start empty.
        String name = nameField != null ? nameField.method_1882() : "";
        String description = descriptionField != null ? descriptionField.method_1882() : "";
        // The author uses null rather than an empty string, so that only the first build falls
        // back to the session name from field_22787. An author the user deliberately cleared to ""
        // stays empty after a rebuild.
        String author = authorField != null ? authorField.method_1882() : null;
        
        nameField = new class_342(field_22793, centerX - fieldWidth / 2, startY, fieldWidth, 20, class_2561.method_43470("Name"));
        nameField.method_47404(class_2561.method_43470("Schematic name"));
        nameField.method_1880(100);
        nameField.method_1852(name);
        method_25429(nameField);
        
        descriptionField = new class_342(field_22793, centerX - fieldWidth / 2, startY + 30, fieldWidth, 20, class_2561.method_43470("Description"));
        descriptionField.method_47404(class_2561.method_43470("Description"));
        descriptionField.method_1880(500);
        descriptionField.method_1852(description);
        method_25429(descriptionField);
        
        authorField = new class_342(field_22793, centerX - fieldWidth / 2, startY + 60, fieldWidth, 20, class_2561.method_43470("Author"));
        authorField.method_47404(class_2561.method_43470("Your name"));
        authorField.method_1880(100);
        if (author != null) {
            authorField.method_1852(author);
        } else if (field_22787 != null && field_22787.method_1548() != null) {
            authorField.method_1852(field_22787.method_1548().method_1676());
        }
        method_25429(authorField);
        
        method_37063(class_4185.method_46430(class_2561.method_43470(selectedFile == null ? "Select File" : selectedFile.getName()),
            button -> selectFile()).method_46434(centerX - fieldWidth / 2, startY + 90, fieldWidth, BUTTON_HEIGHT).method_46431());
        
        int tagY = startY + 120;
        int tagX = centerX - fieldWidth / 2;
        int maxTagX = tagX + fieldWidth;
        for (String tag : AVAILABLE_TAGS) {
            // The tag width is the text width plus 10, capped at 80.
            int tagWidth = Math.min(field_22793.method_1727(tag) + 10, 80);
            // A tag wraps to a new row 25 lower only when it overflows and is not already at the
            // row start, so a tag wider than the row is still placed rather than looping.
            if (tagX + tagWidth > maxTagX && tagX > centerX - fieldWidth / 2) {
                tagX = centerX - fieldWidth / 2;
                tagY += 25;
            }
            // Rows that would come within 70 of the bottom are skipped, keeping clear of the
            // action buttons. With a height of 240 the limit is 170, so a row at 160 (160 + 20 =
            // 180) is dropped. Because tagY never decreases, every later tag is dropped too.
            if (tagY + 20 < field_22790 - 70) {
                class_4185 tagBtn = class_4185.method_46430(
                    class_2561.method_43470(selectedTags.contains(tag) ? "✓ " + tag : tag),
                    button -> {
                        if (selectedTags.contains(tag)) {
                            selectedTags.remove(tag);
                        } else {
                            selectedTags.add(tag);
                        }
                        // The screen is rebuilt so the label gains or loses its "✓ " prefix.
                        method_41843();
                    }
                ).method_46434(tagX, tagY, tagWidth, BUTTON_HEIGHT).method_46431();
                method_37063(tagBtn);
                tagX += tagWidth + 5;
            }
        }
        
        int buttonY = field_22790 - PADDING - BUTTON_HEIGHT;
        int buttonWidth = 110;
        method_37063(class_4185.method_46430(class_2561.method_43470("Upload"), button -> upload())
            .method_46434(centerX - buttonWidth - 5, buttonY, buttonWidth, BUTTON_HEIGHT).method_46431());
        
        method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), button -> field_22787.method_1507(parent))
            .method_46434(centerX + 5, buttonY, buttonWidth, BUTTON_HEIGHT).method_46431());
    }
    
    private void selectFile() {
        // The chooser's callback stores the file and rebuilds, so the file button shows the chosen
        // file's name.
        field_22787.method_1507(new SchematicFileChooserScreen(this, file -> {
            selectedFile = file;
            method_41843();
        }));
    }
    
    private void upload() {
        String name = nameField.method_1882().trim();
        String description = descriptionField.method_1882().trim();
        String author = authorField.method_1882().trim();
        
        // Any blank field or a missing file ends the upload silently, with no message.
        if (name.isEmpty() || description.isEmpty() || author.isEmpty()) return;
        if (selectedFile == null) return;
        
        List<String> tags = new ArrayList<>(selectedTags);
        // An upload with no tags is sent as "uncategorised".
        if (tags.isEmpty()) tags.add("uncategorised");
        
        SchematicUploadManager.uploadSchematic(
            selectedFile, name, description, author, tags,
            () -> {
                // The cache is cleared before loadSchematics runs, so the reload does not serve
                // the old list.
                field_22787.execute(() -> {
                    // Clear the cache so the new upload will show up
                    SchematicCacheManager.clearCache();
                    
                    // Refresh the browser to show the new upload
                    if (parent instanceof SchematicBrowserScreen) {
                        ((SchematicBrowserScreen) parent).loadSchematics();
                    }
                    field_22787.method_1507(parent);
                });
            },
            null
        );
    }
    
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        // The text fields were added with method_25429 instead of method_37063, unlike the
        // buttons, so they are drawn here explicitly.
        nameField.method_25394(context, mouseX, mouseY, delta);
        descriptionField.method_25394(context, mouseX, mouseY, delta);
        authorField.method_25394(context, mouseX, mouseY, delta);
        
        // The label heights 40, 70 and 100 match the field rows at startY, startY + 30 and startY
        // + 60.
        context.method_25303(field_22793, "Name:", field_22789 / 2 - 150, 40, 0xFFFFFF);
        context.method_25303(field_22793, "Description:", field_22789 / 2 - 150, 70, 0xFFFFFF);
        context.method_25303(field_22793, "Author:", field_22789 / 2 - 150, 100, 0xFFFFFF);
        context.method_25303(field_22793, "Tags (select any):", field_22789 / 2 - 150, 130, 0xFFFFFF);
        
        context.method_27534(field_22793, this.field_22785, field_22789 / 2, 20, 0xFFFFFF);
    }
    
    @Override
    public void method_25419() {
        // Closing returns to the screen that opened this one, the same as the Cancel button.
        field_22787.method_1507(parent);
    }
}
