// Stand-in for Minecraft's ToastManager (not rebuilt here): each toast is printed as it is shown.
package net.minecraft;

public class class_374 {
    public void method_1999(class_370 toast) {
        System.out.println("toast " + toast.title.getString() + ": " + toast.description.getString());
    }
}
