// Stand-in for Minecraft's ClickableWidget (not rebuilt here): a box on the screen with a label.
package net.minecraft;

public abstract class class_339 implements class_364 {
    int x;
    int y;
    final int width;
    final int height;
    final class_2561 message;
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    private boolean focused;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public class_2561 method_25369() {
        return message;
    }

    public int method_46427() {
        return y;
    }

    public void method_46419(int y) {
        this.y = y;
    }

    @Override
    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean method_25370() {
        return focused;
    }

    boolean isMouseOver(double mouseX, double mouseY) {
        return field_22763 && field_22764 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /**
     * Minecraft's widget also checks that the mouse button is one it accepts and plays a click
     * sound. Here any button over an active, visible widget clicks it, silently.
     */
    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        if (!isMouseOver(click.x(), click.y())) return false;
        onClick(click.x());
        return true;
    }

    protected abstract void onClick(double mouseX);

    public abstract void method_25394(class_332 context, int mouseX, int mouseY, float delta);

    /** The widget as the game prints it for the player. */
    String describe(String kind, String label) {
        return kind + " \"" + label + "\" " + x + "," + y + " " + width + "x" + height
                + (field_22763 ? "" : " inactive") + (field_22764 ? "" : " hidden") + (focused ? " focused" : "");
    }
}
