// Stand-in for Minecraft's Screen (not rebuilt here): holds its client, size, title, children and focus,
// draws its widgets and hands a click to the child under it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 implements class_364 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789;
    public int field_22790;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_339> drawables = new ArrayList<>();
    class_364 focused;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    void init(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.textRenderer;
        this.field_22789 = width;
        this.field_22790 = height;
        method_41843();
    }

    protected void method_25426() {
    }

    protected void method_41843() {
        method_37067();
        focused = null;
        method_25426();
    }

    protected void method_37067() {
        children.clear();
        drawables.clear();
    }

    protected <T extends class_339> T method_37063(T widget) {
        drawables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends class_364> T method_25429(T child) {
        children.add(child);
        return child;
    }

    public List<? extends class_364> method_25396() {
        return children;
    }

    protected void method_48265(class_364 element) {
        if (focused != null && focused != element) focused.method_25365(false);
        focused = element;
        if (element != null) element.method_25365(true);
    }

    public void method_25393() {
    }

    /**
     * This stub always draws one solid fill, unlike Minecraft's Screen, which draws its own menu
     * background here.
     */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, field_22789, field_22790, 0xFF1E1E28);
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_339 drawable : drawables) {
            drawable.method_25394(context, mouseX, mouseY, delta);
        }
    }

    /**
     * This stub always returns false, so no child ever sees a scroll; Minecraft's screen passes
     * the scroll to the child under the mouse.
     */
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_364 child : List.copyOf(children)) {
            if (child.method_25402(click, doubled)) {
                method_48265(child);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25406(class_11909 click) {
        return focused != null && focused.method_25406(click);
    }

    /**
     * This stub forwards every drag to the focused child, whereas Minecraft's screen forwards a
     * drag only while the left button is dragging after a press on that child.
     */
    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        return focused != null && focused.method_25403(click, deltaX, deltaY);
    }

    @Override
    public boolean charTyped(char chr) {
        return focused != null && focused.charTyped(chr);
    }
}
