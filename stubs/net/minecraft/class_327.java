package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

/**
 * Stand-in for Minecraft's TextRenderer (class_327): each character has a fixed width close to the game's font,
 * lines are 9 high; text drawn into the world goes to buffers that discard it.
 */
public class class_327 {
    /** How text drawn into the world is layered. */
    public enum class_6415 {
        field_33995
    }

    public int method_1727(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '§') {
                i++;
            } else {
                width += "!',.:;i|".indexOf(c) >= 0 ? 2 : "`l".indexOf(c) >= 0 ? 3
                        : " ()*I[]t{}\"".indexOf(c) >= 0 ? 4 : "<>fk".indexOf(c) >= 0 ? 5 : 6;
            }
        }
        return width;
    }

    public int method_30880(class_5481 text) {
        return method_1727(text.asString());
    }

    /** The longest start of the text that fits the width. */
    public String method_27523(String text, int maxWidth) {
        int end = 0;
        while (end < text.length() && method_1727(text.substring(0, end + 1)) <= maxWidth) {
            end++;
        }
        return text.substring(0, end);
    }

    /** Breaks the text into lines that fit the width: at spaces where it can, inside a word where it must. */
    public List<class_5481> method_1728(class_2561 text, int width) {
        List<class_5481> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            do {
                String line = method_27523(rest, width);
                int space = line.lastIndexOf(' ');
                if (line.length() < rest.length() && space > 0) {
                    line = line.substring(0, space);
                } else if (line.isEmpty() && !rest.isEmpty()) {
                    line = rest.substring(0, 1);
                }
                String done = line;
                lines.add(() -> done);
                rest = rest.substring(line.length()).stripLeading();
            } while (!rest.isEmpty());
        }
        return lines;
    }

    /** Text in the world: nothing is drawn; returns where the text ends. */
    public int method_22942(class_5481 text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                            class_4597 vertexConsumers, class_6415 layerType, int backgroundColor, int light) {
        return (int) x + method_30880(text) + (shadow ? 1 : 0);
    }

    public void method_37296(class_5481 text, float x, float y, int color, int outlineColor, Matrix4f matrix,
                             class_4597 vertexConsumers, int light) {
    }
}
