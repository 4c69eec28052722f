package com.example.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** Screen base that splits rendering into a background and a foreground phase drawn through {@link GuiGraphicsExtractor}, and wraps raw input into event records. */
@Environment(EnvType.CLIENT)
public abstract class CompatScreen extends class_437 {
    /** True only while {@link #extractRenderState} runs the vanilla render — lets {@link #method_25420} skip the background that was already drawn. */
    private boolean compatInSuper;
    /** Modifier bitmask of the last key pressed/released, reported with mouse events. */
    private int compatModifiers;

    protected CompatScreen(class_2561 title) {
        super(title);
    }

    /**
     * Order matters: background, flush, foreground, flush. Fills queued in a phase are drawn
     * before the next phase draws over them, and none are left pending when render returns.
     */
    @Override public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        GuiGraphicsExtractor extractor = GuiGraphicsExtractor.of(graphics);
        extractBackground(extractor, mouseX, mouseY, partialTick);
        extractor.flushFills();
        extractRenderState(extractor, mouseX, mouseY, partialTick);
        extractor.flushFills();
    }

    /** Background phase: default draws the vanilla background. */
    public void extractBackground(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTick) {
        super.method_25420(extractor.raw(), mouseX, mouseY, partialTick);
    }

    /** Foreground phase: default runs the vanilla render; overrides should call super. */
    public void extractRenderState(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTick) {
        // The flag is reset in finally, so an exception in the vanilla render cannot leave the
        // background suppressed for later frames.
        compatInSuper = true;
        try {
            super.method_25394(extractor.raw(), mouseX, mouseY, partialTick);
        } finally {
            compatInSuper = false;
        }
    }

    @Override public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // The background was already drawn by extractBackground; skip it when the vanilla render asks again.
        if (!compatInSuper) {
            super.method_25420(graphics, mouseX, mouseY, partialTick);
        }
    }

    // ── Raw input hooks: wrapped into event records and forwarded to the typed handlers. ──

    private MouseButtonEvent mouse(double mouseX, double mouseY, int button) {
        // Modifiers are those of the last key event this screen received. They are zero until a
        // key is pressed or released.
        return new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(button, compatModifiers));
    }

    /**
     * Final, so subclasses override the typed handlers instead. doubleClicked is always false on
     * this path.
     */
    @Override public final boolean method_25402(double mouseX, double mouseY, int button) {
        return mouseClicked(mouse(mouseX, mouseY, button), false);
    }

    /**
     * The default forwards to the vanilla handler with position and button only.
     */
    public boolean mouseClicked(MouseButtonEvent mouseEvent, boolean doubleClicked) {
        return super.method_25402(mouseEvent.x(), mouseEvent.y(), mouseEvent.button());
    }

    @Override public final boolean method_25406(double mouseX, double mouseY, int button) {
        return mouseReleased(mouse(mouseX, mouseY, button));
    }

    public boolean mouseReleased(MouseButtonEvent mouseEvent) {
        return super.method_25406(mouseEvent.x(), mouseEvent.y(), mouseEvent.button());
    }

    @Override public final boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return mouseDragged(mouse(mouseX, mouseY, button), dragX, dragY);
    }

    public boolean mouseDragged(MouseButtonEvent mouseEvent, double dx, double dy) {
        return super.method_25403(mouseEvent.x(), mouseEvent.y(), mouseEvent.button(), dx, dy);
    }

    @Override public final boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Recorded before dispatch, so later mouse events carry these modifiers.
        compatModifiers = modifiers;
        return keyPressed(new KeyEvent(keyCode, scanCode, modifiers));
    }

    public boolean keyPressed(KeyEvent keyEvent) {
        return super.method_25404(keyEvent.key(), keyEvent.scancode(), keyEvent.modifiers());
    }

    @Override public final boolean method_16803(int keyCode, int scanCode, int modifiers) {
        compatModifiers = modifiers;
        return keyReleased(new KeyEvent(keyCode, scanCode, modifiers));
    }

    public boolean keyReleased(KeyEvent keyEvent) {
        return super.method_16803(keyEvent.key(), keyEvent.scancode(), keyEvent.modifiers());
    }

    /** Overridable hook; defaults to false. */
    public boolean isInGameUi() {
        return false;
    }
}
