package com.example.client.compat;

import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4588;
import net.minecraft.class_5481;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Wrapper over {@code class_332} that queues solid fills into the shared buffer and flushes them before any other draw, so draws stay in call order. */
@Environment(EnvType.CLIENT)
public final class GuiGraphicsExtractor {
    /**
     * One cached wrapper, replaced whenever a different graphics context is passed. A new wrapper
     * starts with no pending fills.
     */
    private static GuiGraphicsExtractor cached;

    private final class_332 graphics;
    private final Pose2D pose;
    private boolean pendingFills;

    private GuiGraphicsExtractor(class_332 graphics) {
        this.graphics = graphics;
        this.pose = new Pose2D(graphics.method_51448());
    }

    public static GuiGraphicsExtractor of(class_332 graphics) {
        GuiGraphicsExtractor c = cached;
        // Identity comparison: the same context reuses the wrapper and its Pose2D, and any other
        // context gets a new one.
        if (c == null || c.graphics != graphics) {
            c = new GuiGraphicsExtractor(graphics);
            cached = c;
        }
        return c;
    }

    /** The real graphics context. Flushes pending fills first so callers never draw out of order. */
    public class_332 raw() {
        flushFills();
        return graphics;
    }

    /** Draws any pending fills so that later draws land on top of them. */
    public void flushFills() {
        if (pendingFills) {
            // The flag only records that fill or fillGradient queued vertices since the last
            // flush.
            pendingFills = false;
            graphics.method_51452();
        }
    }

    public Pose2D pose() {
        return pose;
    }

    // ── Metrics / geometry ──
    public int guiWidth() {
        return graphics.method_51421();
    }

    public int guiHeight() {
        return graphics.method_51443();
    }

    /** Solid quad with normalized corners; fully transparent colors draw nothing. */
    public void fill(int x0, int y0, int x1, int y1, int argb) {
        // Alpha is the top byte. For example, 0x00FF0000 is skipped and 0x01FF0000 is drawn.
        if (argb >>> 24 == 0) return;
        if (x0 > x1) {
            int t = x0;
            x0 = x1;
            x1 = t;
        }
        if (y0 > y1) {
            int t = y0;
            y0 = y1;
            y1 = t;
        }
        // Vertices go through the current pose in the order (x0,y0), (x0,y1), (x1,y1), (x1,y0).
        // The swaps above keep that winding fixed whatever order the corners are given in.
        Matrix4f m = graphics.method_51448().method_23760().method_23761();
        class_4588 vc = graphics.method_51450().getBuffer(class_1921.method_51784());
        vc.method_22918(m, x0, y0, 0).method_39415(argb);
        vc.method_22918(m, x0, y1, 0).method_39415(argb);
        vc.method_22918(m, x1, y1, 0).method_39415(argb);
        vc.method_22918(m, x1, y0, 0).method_39415(argb);
        pendingFills = true;
    }

    /** Vertical gradient: the top edge is color1 and the bottom edge is color2. */
    public void fillGradient(int x0, int y0, int x1, int y1, int color1, int color2) {
        // Unlike fill, there is no corner swap and no transparency skip. Passing y0 below y1 puts
        // color1 on the lower edge.
        Matrix4f m = graphics.method_51448().method_23760().method_23761();
        class_4588 vc = graphics.method_51450().getBuffer(class_1921.method_51784());
        vc.method_22918(m, x0, y0, 0).method_39415(color1);
        vc.method_22918(m, x0, y1, 0).method_39415(color2);
        vc.method_22918(m, x1, y1, 0).method_39415(color2);
        vc.method_22918(m, x1, y0, 0).method_39415(color1);
        pendingFills = true;
    }

    /** 1px border built from four solid fills. */
    public void outline(int x, int y, int width, int height, int color) {
        // Width and height include the border: x=10, width=5 covers columns 10 through 14. The
        // side pieces skip the corner rows, so no pixel is filled twice.
        fill(x, y, x + width, y + 1, color);                     // top
        fill(x, y + height - 1, x + width, y + height, color);   // bottom
        fill(x, y + 1, x + 1, y + height - 1, color);            // left
        fill(x + width - 1, y + 1, x + width, y + height - 1, color); // right
    }

    /** 1px horizontal line, swapping x0/x1 when reversed. */
    public void hLine(int x0, int x1, int y, int color) {
        if (x1 < x0) {
            int t = x0;
            x0 = x1;
            x1 = t;
        }
        // x1 is inclusive: hLine(2, 5, y, c) fills columns 2 through 5.
        fill(x0, y, x1 + 1, y + 1, color);
    }

    /** 1px vertical line between y0 and y1 (exclusive), swapping them when reversed. */
    public void vLine(int x, int y0, int y1, int color) {
        if (y1 < y0) {
            int t = y0;
            y0 = y1;
            y1 = t;
        }
        // Both endpoints are excluded: vLine(x, 2, 5, c) fills rows 3 and 4 only.
        fill(x, y0 + 1, x + 1, y1, color);
    }

    // ── Text ──
    /** True when the alpha is too low for text to show. */
    private static boolean invisible(int color) {
        // The mask keeps the top six alpha bits, so alpha below 4 counts as invisible. For
        // example, 0x03FFFFFF is skipped and 0x04FFFFFF is drawn.
        return (color & 0xFC000000) == 0;
    }

    /** Draws text and returns the end x; returns {@code x} when nothing is drawn. */
    public int text(class_327 font, String s, int x, int y, int argb, boolean shadow) {
        if (s == null || invisible(argb)) return x;
        // Pending fills must be drawn first so the text lands on top of them.
        flushFills();
        return graphics.method_51433(font, s, x, y, argb, shadow);
    }

    public int text(class_327 font, String s, int x, int y, int argb) {
        return text(font, s, x, y, argb, true);
    }

    public int text(class_327 font, class_2561 c, int x, int y, int argb, boolean shadow) {
        if (invisible(argb)) return x;
        flushFills();
        return graphics.method_51439(font, c, x, y, argb, shadow);
    }

    public int text(class_327 font, class_2561 c, int x, int y, int argb) {
        return text(font, c, x, y, argb, true);
    }

    public int text(class_327 font, class_5481 s, int x, int y, int argb, boolean shadow) {
        if (invisible(argb)) return x;
        flushFills();
        return graphics.method_51430(font, s, x, y, argb, shadow);
    }

    public int text(class_327 font, class_5481 s, int x, int y, int argb) {
        return text(font, s, x, y, argb, true);
    }

    /** Text centered horizontally on {@code x}, with shadow. */
    public void centeredText(class_327 font, String s, int x, int y, int argb) {
        // Integer halving: a width of 7 starts at x - 3, so an odd width puts the extra pixel to
        // the right.
        text(font, s, x - font.method_1727(s) / 2, y, argb, true);
    }

    public void centeredText(class_327 font, class_2561 c, int x, int y, int argb) {
        class_5481 s = c.method_30937();
        text(font, s, x - font.method_30880(s) / 2, y, argb, true);
    }

    public void centeredText(class_327 font, class_5481 s, int x, int y, int argb) {
        text(font, s, x - font.method_30880(s) / 2, y, argb, true);
    }

    /** Draws a {@code uW x vH} texture region at (u, v) scaled to {@code w x h}, tinted by {@code argb}. The pipeline is ignored; fully transparent tints draw nothing. */
    public void blit(RenderPipelines pipeline, class_2960 atlas, int x, int y, float u, float v, int w, int h, int uW, int vH, int texW, int texH, int argb) {
        if (argb >>> 24 == 0) return;
        flushFills();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Opaque white skips the shader-color change. Any other tint is applied for this draw only
        // and reset to white afterward.
        boolean tinted = argb != 0xFFFFFFFF;
        if (tinted) {
            // Channels are normalized to 0..1. For example, 0x80FF0000 gives (1, 0, 0, about 0.5).
            RenderSystem.setShaderColor((argb >> 16 & 0xFF) / 255f, (argb >> 8 & 0xFF) / 255f, (argb & 0xFF) / 255f, (argb >>> 24) / 255f);
        }
        graphics.method_25293(atlas, x, y, w, h, u, v, uW, vH, texW, texH);
        if (tinted) {
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }
        RenderSystem.disableBlend();
    }

    public void blit(RenderPipelines pipeline, class_2960 atlas, int x, int y, float u, float v, int w, int h, int uW, int vH, int texW, int texH) {
        blit(pipeline, atlas, x, y, u, v, w, h, uW, vH, texW, texH, 0xFFFFFFFF);
    }

    public void blit(RenderPipelines pipeline, class_2960 atlas, int x, int y, float u, float v, int w, int h, int texW, int texH) {
        // The source region equals the drawn size, so the texture is not scaled.
        blit(pipeline, atlas, x, y, u, v, w, h, w, h, texW, texH, 0xFFFFFFFF);
    }

    /** Draws a GUI sprite with blending enabled; the pipeline is ignored. */
    public void blitSprite(RenderPipelines pipeline, class_2960 atlas, int x, int y, int width, int height) {
        flushFills();
        RenderSystem.enableBlend();
        graphics.method_52706(atlas, x, y, width, height);
        RenderSystem.disableBlend();
    }

    public void item(class_1799 stack, int x, int y) {
        flushFills();
        graphics.method_51427(stack, x, y);
    }

    /** Flushes pending fills and the graphics buffers so the next draws start a new batch. */
    public void nextStratum() {
        flushFills();
        // The buffer flush runs even when no fills were pending.
        graphics.method_51452();
    }

    /** Enables a scissor for the given GUI-space rect. */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        // Project the rect through the current pose, then hand the enclosing integer rect to the real scissor.
        flushFills();
        // Rounds outward, taking the floor of the min corner and the ceil of the max corner. A
        // projected 10.2..20.7 becomes 10..21.
        Matrix4f m = graphics.method_51448().method_23760().method_23761();
        Vector3f a = m.transformPosition(new Vector3f(x0, y0, 0f));
        Vector3f b = m.transformPosition(new Vector3f(x1, y1, 0f));
        int dx0 = (int) Math.floor(Math.min(a.x, b.x));
        int dy0 = (int) Math.floor(Math.min(a.y, b.y));
        int dx1 = (int) Math.ceil(Math.max(a.x, b.x));
        int dy1 = (int) Math.ceil(Math.max(a.y, b.y));
        graphics.method_44379(dx0, dy0, dx1, dy1);
    }

    public void disableScissor() {
        flushFills();
        graphics.method_44380();
    }
}
