// Stand-in for Minecraft's TextFieldWidget (not rebuilt here): one line of editable text.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private String text = "";
    private int cursor;
    private int maxLength = 32;
    private boolean editable = true;
    private class_2561 placeholder;
    private Consumer<String> changedListener;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.textRenderer = textRenderer;
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    public void method_1863(Consumer<String> changedListener) {
        this.changedListener = changedListener;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) method_1852(text);
    }

    public void method_1888(boolean editable) {
        this.editable = editable;
    }

    public String method_1882() {
        return text;
    }

    public int method_1881() {
        return cursor;
    }

    /**
     * The shift flag is ignored because this stub keeps no selection; Minecraft's field moves the
     * selection end as well when shift is not held.
     */
    public void method_1883(int cursor, boolean shiftKeyPressed) {
        this.cursor = Math.max(0, Math.min(text.length(), cursor));
    }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        this.cursor = this.text.length();
        if (changedListener != null) changedListener.accept(this.text);
    }

    @Override
    protected void onClick(double mouseX) {
        int offset = (int) mouseX - x - 4;
        cursor = 0;
        while (cursor < text.length() && textRenderer.method_1727(text.substring(0, cursor + 1)) <= offset) cursor++;
    }

    /**
     * Minecraft's field drops characters it deems invalid, such as control characters. This stub
     * inserts any character at the cursor, and takes none once the text has reached maxLength.
     */
    @Override
    public boolean charTyped(char chr) {
        if (!editable || !method_25370() || text.length() >= maxLength) return false;
        text = text.substring(0, cursor) + chr + text.substring(cursor);
        cursor++;
        if (changedListener != null) changedListener.accept(text);
        return true;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        context.method_25294(x - 1, y - 1, x + width + 1, y + height + 1, method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
        context.method_25294(x, y, x + width, y + height, 0xFF000000);
        boolean empty = text.isEmpty() && placeholder != null;
        context.drawLabel(empty ? placeholder.getString() : text, x + 4, y + (height - 8) / 2, empty ? 0xFF707070 : 0xFFE0E0E0);
    }

    @Override
    public String toString() {
        return describe("field", message.getString()) + " text=\"" + text + "\"";
    }
}
