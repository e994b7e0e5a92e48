// Stand-in for Minecraft's DrawContext (not rebuilt here): draws fills, lines and text into one picture
// and keeps each text that a screen draws, so the game can print what it shows.
package net.minecraft;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class class_332 {
    final BufferedImage image;
    final class_327 font;
    final List<String> texts = new ArrayList<>();
    private final Graphics2D graphics;

    class_332(int width, int height, class_327 font) {
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        this.font = font;
        this.graphics = image.createGraphics();
        graphics.setFont(font.font);
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(new Color(color, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void method_51738(int x1, int x2, int y, int color) {
        method_25294(Math.min(x1, x2), y, Math.max(x1, x2) + 1, y + 1, color);
    }

    public void method_51742(int x, int y1, int y2, int color) {
        method_25294(x, Math.min(y1, y2) + 1, x + 1, Math.max(y1, y2), color);
    }

    /** Starts a new layer in the game; here everything is drawn into the one picture. */
    public void method_71278() {
    }

    public void method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        texts.add("text \"" + text + "\" " + x + "," + y);
        drawLabel(text, x, y, color);
    }

    public void method_51439(class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
        method_51433(textRenderer, text.getString(), x, y, color, shadow);
    }

    public void method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        method_51433(textRenderer, text, x, y, color, true);
    }

    public void method_25300(class_327 textRenderer, String text, int centerX, int y, int color) {
        method_51433(textRenderer, text, centerX - textRenderer.method_1727(text) / 2, y, color, true);
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        method_25300(textRenderer, text.getString(), centerX, y, color);
    }

    /** Draws text without listing it (a widget's own label). A colour without alpha is drawn opaque. */
    void drawLabel(String text, int x, int y, int color) {
        graphics.setColor(new Color((color & 0xFC000000) == 0 ? color | 0xFF000000 : color, true));
        graphics.drawString(text, x, y + font.metrics.getAscent());
    }
}
