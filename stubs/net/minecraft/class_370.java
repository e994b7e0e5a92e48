// Stand-in for Minecraft's SystemToast (not rebuilt here): a title and a line of text.
package net.minecraft;

public class class_370 {
    final class_2561 title;
    final class_2561 description;

    public class_370(class_9037 type, class_2561 title, class_2561 description) {
        this.title = title;
        this.description = description;
    }

    public static class_370 method_29047(class_310 client, class_9037 type, class_2561 title, class_2561 description) {
        return new class_370(type, title, description);
    }

    public static class class_9037 {
        public static final class_9037 field_47584 = new class_9037();
        public static final class_9037 field_47588 = new class_9037();
    }
}
