package net.minecraft;

/** Stand-in for Minecraft's ClickableWidget (class_339): a widget with a message that takes clicks, drags and focus. */
public abstract class class_339 implements class_4068, class_364, class_8021 {
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    private class_2561 message;
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    protected boolean hovered;
    private boolean focused;
    /** Where the widget was last drawn, in GUI coordinates after the screen's pose (x, y, w, h). */
    private int[] drawnAt;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (field_22764) {
            hovered = method_25405(mouseX, mouseY);
            org.joml.Matrix4f m = context.method_51448().method_23760().method_23761();
            org.joml.Vector3f a = m.transformPosition(new org.joml.Vector3f(x, y, 0));
            org.joml.Vector3f b = m.transformPosition(new org.joml.Vector3f(x + width, y + height, 0));
            // Records the rectangle the widget covered on screen by sending two corners through
            // the pose matrix; the game's widget keeps no such record.
            drawnAt = new int[] {Math.round(a.x), Math.round(a.y), Math.round(b.x - a.x), Math.round(b.y - a.y)};
            method_48579(context, mouseX, mouseY, delta);
        }
    }

    /** Where the player saw the widget in the last frame (its own bounds before it was drawn). */
    public int[] drawnAt() {
        return drawnAt != null ? drawnAt : new int[] {x, y, width, height};
    }

    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    /** The message, centred on the widget. */
    protected void drawMessage(class_332 context) {
        class_327 font = class_310.method_1551().field_1772;
        context.method_51439(font, message, x + (width - font.method_1727(message.getString())) / 2, y + (height - 8) / 2,
                field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0, true);
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22763 && field_22764 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button != 0 || !method_25405(mouseX, mouseY)) {
            return false;
        }
        method_25354(class_310.method_1551().method_1483());
        onClick(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (button != 0) {
            return false;
        }
        onDrag(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // A left-button release only reports itself handled; the game's widget calls its onRelease
        // hook first, which has no counterpart here.
        return button == 0;
    }

    protected void onClick(double mouseX, double mouseY) {
    }

    protected void onDrag(double mouseX, double mouseY) {
    }

    public void method_25354(class_1144 soundManager) {
        soundManager.method_4873(class_1109.method_4757(class_3417.field_15015.comp_349(), 1.0F, 0.25F));
    }

    public boolean method_25367() {
        return hovered || focused;
    }

    public class_2561 method_25369() {
        return message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    protected abstract void method_47399(class_6382 builder);

    /** The narrator's default lines: there is no narrator. */
    protected void method_37021(class_6382 builder) {
    }

    @Override
    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean method_25370() {
        return focused;
    }

    @Override
    public int method_46426() {
        return x;
    }

    @Override
    public int method_46427() {
        return y;
    }

    @Override
    public int method_25368() {
        return width;
    }

    @Override
    public int method_25364() {
        return height;
    }
}
