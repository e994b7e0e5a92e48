/*
 * Shows a confirmation screen for an external URL: a title (the URL itself when none is given), a
 * warning line, the URL, and three stacked buttons. "Open in browser" first copies the URL to the
 * system clipboard and then tries to open it. "Copy link & Close" only copies. Each reports its
 * outcome with a class_370 notification; if its main action throws, it also posts the URL to the
 * player's chat. Both then return to the parent screen. Cancel returns to the parent without doing
 * anything.
 */
package com.dorrizo.mapbrowser.screen;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_370;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class OpenLinkScreen extends class_437 {
    private final class_437 parent;
    private final String url;
    private final String title;

    public OpenLinkScreen(class_437 parent, String url, String title) {
        super(class_2561.method_43470("External Link"));
        this.parent = parent;
        this.url = url;
        // A null title falls back to the URL, so the heading drawn in method_25394 always has
        // text.
        this.title = title == null ? url : title;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        int cx = this.field_22789 / 2;
        int yTop = this.field_22790 / 2 - 48;
        // make button width responsive to screen width but cap to avoid overlap
        int contentW = Math.min(300, this.field_22789 - 40);
        int btnW = Math.min(220, contentW);
        int bx = cx - btnW / 2;
        // yTop + 56 is centerY + 8, so the buttons (at +8, +34 and +60) start below the URL line
        // drawn at centerY - 14.
        int y = yTop + 56;

        // Buttons: Open in browser and Copy link (which also copies and closes)
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Open in browser"), b -> {
            // opened becomes true only if method_670 returns without throwing.
            boolean opened = false;
            try {
                // The clipboard copy has its own catch, so a failure there is ignored and the open
                // attempt still runs.
                try {
                    java.awt.datatransfer.Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
                    cb.setContents(new StringSelection(url), null);
                } catch (Throwable ignored) {}
                try { class_156.method_668().method_670(url); opened = true; } catch (Throwable ex) { opened = false; }
            } catch (Throwable ex) { opened = false; }
            if (opened) {
                class_310.method_1551().method_1566().method_1999(new class_370(class_370.class_9037.field_47588, class_2561.method_43470("Opened in browser"), class_2561.method_43470(url)));
            } else {
                // The URL goes to chat only when field_1724 is non-null, and any exception is
                // swallowed so the failure notification below is still shown.
                try { if (class_310.method_1551().field_1724 != null) class_310.method_1551().field_1724.method_7353(class_2561.method_43470(url), false); } catch (Throwable ignored) {}
                class_310.method_1551().method_1566().method_1999(new class_370(class_370.class_9037.field_47588, class_2561.method_43470("Could not open"), class_2561.method_43470("URL posted to chat")));
            }
            // The screen returns to the parent whether the open succeeded or not.
            this.field_22787.method_1507(this.parent);
        }).method_46434(bx, y, btnW, 20).method_46431());

        y += 26;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Copy link & Close"), b -> {
            // copied is set only after setContents returns, so any throw leads to the chat
            // fallback.
            boolean copied = false;
            try {
                java.awt.datatransfer.Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
                cb.setContents(new StringSelection(url), null);
                copied = true;
            } catch (Throwable ignored) {
                copied = false;
            }
            if (copied) {
                class_310.method_1551().method_1566().method_1999(new class_370(class_370.class_9037.field_47588, class_2561.method_43470("Copied"), class_2561.method_43470(url)));
            } else {
                try { if (class_310.method_1551().field_1724 != null) class_310.method_1551().field_1724.method_7353(class_2561.method_43470(url), false); } catch (Throwable ignored) {}
                class_310.method_1551().method_1566().method_1999(new class_370(class_370.class_9037.field_47588, class_2561.method_43470("Copy failed"), class_2561.method_43470("URL posted to chat")));
            }
            this.field_22787.method_1507(this.parent);
        }).method_46434(bx, y, btnW, 20).method_46431());

        y += 26;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), b -> this.field_22787.method_1507(this.parent)).method_46434(bx, y, btnW, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // draw background
        try { context.method_71278(); super.method_25420(context, mouseX, mouseY, delta); } catch (Throwable ignored) {}
        super.method_25394(context, mouseX, mouseY, delta);
        // label/title above buttons
    int centerY = this.field_22790 / 2;
    // With field_22790 = 240, centerY is 120, giving titleY 76, msgY 94 and urlY 106.
    int titleY = centerY - 44;
    int msgY = titleY + 18;
        int urlY = msgY + 12;
        // The text is drawn after super.method_25394 so it lands on top of whatever that call
        // renders. All three colors have alpha FF, so the text is fully opaque.
        context.method_27534(this.field_22793, class_2561.method_43470(title), this.field_22789 / 2, titleY, 0xFFFFC050);
        context.method_27534(this.field_22793, class_2561.method_43470("This will open an external website:"), this.field_22789 / 2, msgY, 0xFFFFFFFF);
        context.method_27534(this.field_22793, class_2561.method_43470(url), this.field_22789 / 2, urlY, 0xFFAAAAAA);
    }
}
