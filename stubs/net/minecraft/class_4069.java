package net.minecraft;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/** Stand-in for Minecraft's ParentElement (class_4069): passes input on to its children and its focused child. */
public interface class_4069 extends class_364 {
    List<? extends class_364> method_25396();

    boolean method_25397();

    void method_25398(boolean dragging);

    @Nullable
    class_364 method_25399();

    void method_25395(@Nullable class_364 focused);

    /** The first child that takes the click gets the focus (and, for the left button, the drag). */
    @Override
    default boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 child : method_25396()) {
            if (child.method_25402(mouseX, mouseY, button)) {
                method_25395(child);
                if (button == 0) {
                    method_25398(true);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    default boolean method_25406(double mouseX, double mouseY, int button) {
        if (button == 0 && method_25397()) {
            method_25398(false);
            if (method_25399() != null) {
                return method_25399().method_25406(mouseX, mouseY, button);
            }
        }
        return false;
    }

    @Override
    default boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return method_25399() != null && method_25397() && button == 0
                && method_25399().method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    /** The wheel goes to the child under the mouse. */
    @Override
    default boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        for (class_364 child : method_25396()) {
            if (child.method_25405(mouseX, mouseY)) {
                return child.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
            }
        }
        return false;
    }

    @Override
    default boolean method_25404(int keyCode, int scanCode, int modifiers) {
        return method_25399() != null && method_25399().method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    default boolean method_16803(int keyCode, int scanCode, int modifiers) {
        return method_25399() != null && method_25399().method_16803(keyCode, scanCode, modifiers);
    }

    @Override
    default boolean method_25400(char chr, int modifiers) {
        return method_25399() != null && method_25399().method_25400(chr, modifiers);
    }
}
