package net.minecraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

/** Stand-in for Minecraft's MutableText (class_5250): the one Text implementation, literal or translatable. */
public final class class_5250 implements class_2561 {
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.EMPTY;

    class_5250(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    /** The translation key, or null for literal text. */
    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args;
    }

    public String getLiteral() {
        return literal;
    }

    public class_2583 getStyle() {
        return style;
    }

    public class_5250 setStyle(class_2583 style) {
        this.style = style;
        return this;
    }

    public List<class_2561> getSiblings() {
        return siblings;
    }

    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
        return setStyle(styleUpdater.apply(style));
    }

    public class_5250 method_27692(class_124 formatting) {
        return setStyle(style.withFormatting(formatting));
    }

    public class_5250 method_27695(class_124... formattings) {
        for (class_124 f : formattings) {
            method_27692(f);
        }
        return this;
    }

    public class_5250 method_27661() {
        class_5250 copy = new class_5250(literal, key, args).setStyle(style);
        copy.siblings.addAll(siblings);
        return copy;
    }

    /** Fills {@code %s} and {@code %1$s} with the arguments; a bad format shows the key. */
    public String getContentString() {
        if (key == null) {
            return literal;
        }
        String format = class_2477.method_10517().get(key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c != '%' || i + 1 >= format.length()) {
                out.append(c);
                continue;
            }
            int end = format.indexOf('s', i + 1);
            String spec = format.substring(i + 1, end < 0 ? i + 1 : end);
            if (format.charAt(i + 1) == '%') {
                out.append('%');
                i++;
            } else if (spec.isEmpty() || spec.matches("\\d+\\$")) {
                int index = spec.isEmpty() ? next++ : Integer.parseInt(spec.substring(0, spec.length() - 1)) - 1;
                if (index < 0 || index >= args.length) {
                    // An unusable format or a missing argument gives the key here; Minecraft's
                    // translatable text falls back to the untranslated format string instead.
                    return key;
                }
                out.append(args[index] instanceof class_2561 t ? t.getString() : String.valueOf(args[index]));
                i = end;
            } else {
                return key;
            }
        }
        return out.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_5250 t && Objects.equals(t.literal, literal) && Objects.equals(t.key, key)
                && Arrays.equals(t.args, args) && t.style.equals(style) && t.siblings.equals(siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(literal, key, Arrays.hashCode(args), style, siblings);
    }

    @Override
    public String toString() {
        // The plain string is returned; Minecraft's MutableText gives a debug form showing its
        // content, siblings and style.
        return getString();
    }
}
