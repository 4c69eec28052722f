package net.minecraft;

/** Stand-in for Minecraft's PressableWidget (class_4264): a button, pressed by a click or by Enter/Space when focused. */
public abstract class class_4264 extends class_339 {
    public class_4264(int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public abstract void method_25306();

    @Override
    protected void onClick(double mouseX, double mouseY) {
        method_25306();
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!field_22763 || !field_22764 || keyCode != 257 && keyCode != 32 && keyCode != 335) {
            return false;
        }
        method_25354(class_310.method_1551().method_1483());
        method_25306();
        return true;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        // Only the message text is drawn here; Minecraft's PressableWidget also draws the button's
        // background texture behind it.
        drawMessage(context);
    }

    @Override
    protected void method_47399(class_6382 builder) {
        method_37021(builder);
    }
}
