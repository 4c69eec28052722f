package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

import org.joml.Vector3f;

/**
 * Stand-in for Minecraft's DrawContext (class_332): draws nothing, but records each text drawn where the player
 * would see it (on screen, inside the scissor), so the launcher can print a frame's text top to bottom.
 */
public class class_332 {
    private record Drawn(float x, float y, float end, String text) {
    }

    private final class_310 client;
    private final class_4587 matrices = new class_4587();
    private final class_4597.class_4598 vertexConsumers = new class_4597.class_4598();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<Drawn> drawn = new ArrayList<>();

    public class_332(class_310 client) {
        this.client = client;
    }

    public class_4587 method_51448() {
        return matrices;
    }

    public class_4597.class_4598 method_51450() {
        return vertexConsumers;
    }

    public void method_51452() {
        vertexConsumers.method_22993();
    }

    public int method_51421() {
        return client.method_22683().method_4486();
    }

    public int method_51443() {
        return client.method_22683().method_4502();
    }

    // ── Text ──

    public int method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        int width = font.method_1727(text);
        Vector3f at = matrices.method_23760().method_23761().transformPosition(new Vector3f(x, y, 0));
        Vector3f end = matrices.method_23760().method_23761().transformPosition(new Vector3f(x + width, y, 0));
        int[] clip = clip();
        boolean seen = !text.isBlank() && at.x >= clip[0] && at.x < clip[2] && at.y >= clip[1] && at.y < clip[3];
        // Glow and shadow passes draw the same text again a pixel or two (as scaled) away: the player reads it once.
        float near = 3 * Math.max(1, width == 0 ? 1 : (end.x - at.x) / width);
        if (seen && drawn.stream().noneMatch(d -> d.text.equals(text) && Math.abs(d.x - at.x) <= near && Math.abs(d.y - at.y) <= near)) {
            drawn.add(new Drawn(at.x, at.y, end.x, text));
        }
        return x + width + (shadow ? 1 : 0);
    }

    public int method_51439(class_327 font, class_2561 text, int x, int y, int color, boolean shadow) {
        return method_51433(font, text.getString(), x, y, color, shadow);
    }

    public int method_51430(class_327 font, class_5481 text, int x, int y, int color, boolean shadow) {
        return method_51433(font, text.asString(), x, y, color, shadow);
    }

    /**
     * The text drawn since the last call, as the rows a reader sees top to bottom: pieces within 4 pixels of a row's
     * height join it, left to right, pieces that touch run together, others two spaces apart. Starts a new record.
     */
    public List<String> takeText() {
        List<String> rows = new ArrayList<>();
        List<Drawn> row = new ArrayList<>();
        for (Drawn d : drawn.stream().sorted(Comparator.comparingDouble(Drawn::y)).toList()) {
            if (!row.isEmpty() && d.y - row.get(0).y > 4) {
                rows.add(join(row));
                row.clear();
            }
            row.add(d);
        }
        if (!row.isEmpty()) {
            rows.add(join(row));
        }
        drawn.clear();
        return rows;
    }

    private static String join(List<Drawn> row) {
        StringBuilder line = new StringBuilder();
        float end = Float.NEGATIVE_INFINITY;
        for (Drawn d : row.stream().sorted(Comparator.comparingDouble(Drawn::x)).toList()) {
            line.append(d.x - end > 1 && !line.isEmpty() ? "  " : "").append(d.text);
            end = d.end;
        }
        return line.toString();
    }

    // ── Images and items: no pixels in the stand-in ──

    public void method_25293(class_2960 texture, int x, int y, int width, int height, float u, float v,
                             int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
    }

    public void method_52706(class_2960 texture, int x, int y, int width, int height) {
    }

    public void method_51427(class_1799 item, int x, int y) {
    }

    // ── Scissor ──

    /** Limits what is seen to the rectangle (within the current one). */
    public void method_44379(int x1, int y1, int x2, int y2) {
        int[] outer = clip();
        scissors.push(new int[] {Math.max(x1, outer[0]), Math.max(y1, outer[1]), Math.min(x2, outer[2]), Math.min(y2, outer[3])});
    }

    public void method_44380() {
        // With no scissor set, pop throws NoSuchElementException in this stub, unlike Minecraft,
        // which throws IllegalStateException on a scissor stack underflow.
        scissors.pop();
    }

    private int[] clip() {
        return scissors.isEmpty() ? new int[] {0, 0, method_51421(), method_51443()} : scissors.peek();
    }
}
