package net.minecraft;

/** Stand-in for Minecraft's GameMenuScreen (class_433): the pause menu Esc opens in the game; it pauses. */
public class class_433 extends class_437 {
    public class_433(boolean showMenu) {
        super(class_2561.method_43471("menu.game"));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_51439(field_22793, field_22785, (field_22789 - field_22793.method_1727(field_22785.getString())) / 2, 40,
                0xFFFFFFFF, true);
    }
}
