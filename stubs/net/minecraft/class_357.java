package net.minecraft;

/** Stand-in for Minecraft's SliderWidget (class_357): a value from 0 to 1 set by clicking, dragging or the arrow keys. */
public abstract class class_357 extends class_339 {
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 text, double value) {
        super(x, y, width, height, text);
        this.field_22753 = value;
    }

    protected abstract void method_25346();

    protected abstract void method_25344();

    @Override
    protected void onClick(double mouseX, double mouseY) {
        setValue((mouseX - (x + 4)) / (width - 8));
    }

    @Override
    protected void onDrag(double mouseX, double mouseY) {
        onClick(mouseX, mouseY);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode != 262 && keyCode != 263) {
            return false;
        }
        setValue(field_22753 + (keyCode == 263 ? -1.0 : 1.0) / (width - 8));
        return true;
    }

    private void setValue(double value) {
        double old = field_22753;
        field_22753 = class_3532.method_15350(value, 0.0, 1.0);
        if (old != field_22753) {
            method_25344();
        }
        method_25346();
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        // Only the label is drawn; the game's slider also draws its track and handle.
        drawMessage(context);
    }

    @Override
    protected void method_47399(class_6382 builder) {
        method_37021(builder);
    }
}
