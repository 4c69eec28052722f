package net.minecraft;

/** Stand-in for Minecraft's TextFieldWidget (class_342): a one-line text field typed into while focused. */
public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private class_2561 placeholder;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
        super(x, y, width, height, text);
        this.textRenderer = textRenderer;
    }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public String method_1882() {
        return text;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        method_1852(text);
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    /** Appends a typed character (text is always typed at the end). */
    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!method_25370() || !field_22763 || chr < ' ' || chr == 127 || chr == '§') {
            return false;
        }
        method_1852(text + chr);
        return true;
    }

    /** Backspace deletes the last character. */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!method_25370() || keyCode != 259) {
            return false;
        }
        text = text.isEmpty() ? text : text.substring(0, text.length() - 1);
        return true;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        String shown = text.isEmpty() && !method_25370() && placeholder != null ? placeholder.getString() : text;
        // Only the text is drawn; the game's field also draws its border, background and cursor.
        context.method_51433(textRenderer, shown, x + 4, y + (height - 8) / 2, 0xFFE0E0E0, true);
    }

    @Override
    protected void method_47399(class_6382 builder) {
        method_37021(builder);
    }
}
