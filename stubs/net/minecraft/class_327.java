// Stand-in for Minecraft's TextRenderer (not rebuilt here): measures text in the font the draw context uses.
package net.minecraft;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class class_327 {
    public final int field_2000 = 9;
    final Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
    final FontMetrics metrics;

    public class_327() {
        Graphics2D graphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        metrics = graphics.getFontMetrics(font);
        graphics.dispose();
    }

    public int method_1727(String text) {
        return metrics.stringWidth(text);
    }
}
