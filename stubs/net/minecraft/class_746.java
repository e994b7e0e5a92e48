// Stand-in for Minecraft's ClientPlayerEntity (not rebuilt here). There is no player on the title
// screen, so the client never holds one; the type is here for the mod's null checks.
package net.minecraft;

public class class_746 {
    public void method_7353(class_2561 message, boolean overlay) {
        System.out.println("chat " + message.getString());
    }
}
