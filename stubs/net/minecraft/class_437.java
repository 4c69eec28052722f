package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for Minecraft's Screen (class_437): a GUI of the screen's size with children that take input, the
 * focused one getting keys and typed characters; Esc closes it, Tab moves the focus; widgets are drawn each frame.
 */
public abstract class class_437 implements class_4069, class_4068 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();
    private @Nullable class_364 focused;
    private boolean dragging;
    private boolean initialized;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** The client opens the screen at the GUI size; the screen builds its widgets the first time. */
    public void init(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.field_1772;
        field_22789 = width;
        field_22790 = height;
        if (!initialized) {
            initialized = true;
            method_25426();
        }
    }

    protected void method_25426() {
    }

    protected <T extends class_364 & class_4068> T method_37063(T child) {
        drawables.add(child);
        children.add(child);
        return child;
    }

    protected void method_37067() {
        drawables.clear();
        children.clear();
    }

    protected void method_41843() {
        method_37067();
        method_25395(null);
        method_25426();
    }

    protected void method_48265(class_364 element) {
        method_25395(element);
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public void method_25432() {
    }

    public void method_25393() {
    }

    public boolean method_25421() {
        return true;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        for (class_4068 drawable : drawables) {
            drawable.method_25394(context, mouseX, mouseY, delta);
        }
    }

    /** The blurred, darkened world behind the screen: no pixels to draw. */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Esc closes the screen here even when method_25421 returns false; Minecraft's Screen
        // closes on Esc only when that check is true.
        if (keyCode == 256) {
            method_25419();
            return true;
        }
        if (class_4069.super.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (keyCode == 258) {
            // Tab cycles only through active, visible class_339 children in the order they were
            // added, wrapping at either end (Shift goes backwards); Minecraft's Screen moves the
            // focus through its own navigation over every focusable element instead.
            List<class_364> focusable = children.stream().filter(c -> c instanceof class_339 w && w.field_22763 && w.field_22764).toList();
            if (!focusable.isEmpty()) {
                int i = focusable.indexOf(focused);
                method_25395(focusable.get((modifiers & 1) != 0 ? (i <= 0 ? focusable.size() - 1 : i - 1) : (i + 1) % focusable.size()));
            }
            return true;
        }
        return false;
    }

    // ── Children and focus ──

    @Override
    public List<? extends class_364> method_25396() {
        return children;
    }

    @Override
    public boolean method_25397() {
        return dragging;
    }

    @Override
    public void method_25398(boolean dragging) {
        this.dragging = dragging;
    }

    @Override
    public @Nullable class_364 method_25399() {
        return focused;
    }

    @Override
    public void method_25395(@Nullable class_364 focused) {
        if (this.focused != null) {
            this.focused.method_25365(false);
        }
        if (focused != null) {
            focused.method_25365(true);
        }
        this.focused = focused;
    }
}
