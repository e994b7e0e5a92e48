/*
 * Adds two side-by-side buttons, "Browse Schematics" and "Browse Maps", to the mixed-in screen
 * once its method_25426 returns. Each button opens its browser screen with a null parent through
 * field_22787. It then walks the screen's children and moves any button whose label mentions
 * Options or Quit down 12 pixels. Injecting at RETURN matters, because those buttons must already
 * exist for the loop to find them.
 */
package com.dorrizo.mapbrowser.mixin.client;

import com.dorrizo.mapbrowser.SchematicBrowserScreen;
import com.dorrizo.mapbrowser.screen.MapBrowserScreen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_442.class)
public class TitleScreenMixin extends class_437 {

    protected TitleScreenMixin(class_2561 title) {
        super(title);
    }

    @Inject(method = "method_25426", at = @At("RETURN"))
    private void addSchematicBrowserButton(CallbackInfo ci) {
        // With field_22790 = 240, y is 60 + 48 = 108, so both new buttons sit at 180.
        int y = this.field_22790 / 4 + 48;
        // The two 98-wide buttons start at center-100 and center+2, so together they span 200
        // pixels centered on the screen with a 4-pixel gap.
        method_37063(class_4185.method_46430(class_2561.method_43470("Browse Schematics"), b -> {
            // The click does nothing if field_22787 is null at that point.
            if (this.field_22787 != null) {
                this.field_22787.method_1507(new SchematicBrowserScreen(null));
            }
        }).method_46434(this.field_22789 / 2 - 100, y + 72, 98, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Browse Maps"), b -> {
            if (this.field_22787 != null) {
                this.field_22787.method_1507(new MapBrowserScreen(null));
            }
        }).method_46434(this.field_22789 / 2 + 2, y + 72, 98, 20).method_46431());

        // Shift the "Options..." and "Quit Game" buttons down by 12px.
        for (class_364 child : this.method_25396()) {
            // The two buttons just added are in this list as well, but their labels contain
            // neither word, so they stay where they are.
            if (child instanceof class_4185) {
                class_4185 widget = (class_4185) child;
                String txt = widget.method_25369().getString();
                if (txt.equals("Options...") || txt.contains("Options")) {
                    // move "Options..." down by 12px
                    widget.method_46419(widget.method_46427() + 12);
                    // Skipping ahead means a label that contains both words is moved only once.
                    continue;
                }
                if (txt.equals("Quit Game") || txt.contains("Quit")) {
                    // move "Quit Game" down by 12px
                    widget.method_46419(widget.method_46427() + 12);
                }
            }
        }
    }
}
