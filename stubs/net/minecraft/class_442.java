// Stand-in for Minecraft's TitleScreen (not rebuilt here): the vanilla buttons at their vanilla places.
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() {
        super(class_2561.method_43470("Title Screen"));
    }

    /**
     * Only Quit Game does anything here: the other buttons have empty actions, whereas Minecraft's
     * open their screens.
     */
    @Override
    protected void method_25426() {
        int y = this.field_22790 / 4 + 48;
        int x = this.field_22789 / 2 - 100;
        method_37063(class_4185.method_46430(class_2561.method_43470("Singleplayer"), b -> { }).method_46434(x, y, 200, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Multiplayer"), b -> { }).method_46434(x, y + 24, 200, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Minecraft Realms"), b -> { }).method_46434(x, y + 48, 200, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Options..."), b -> { }).method_46434(x, y + 72 + 12, 98, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Quit Game"), b -> this.field_22787.method_1592())
                .method_46434(this.field_22789 / 2 + 2, y + 72 + 12, 98, 20).method_46431());
    }
}
