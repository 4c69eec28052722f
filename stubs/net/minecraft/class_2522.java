package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's StringNbtReader (class_2522): parses SNBT text such as {@code {a:1b,b:"x",c:[I;1,2]}}. */
public final class class_2522 {
    private final String text;
    private int pos;

    private class_2522(String text) {
        this.text = text;
    }

    /** Parses a compound; throws IllegalArgumentException on bad syntax. */
    public static class_2487 method_10718(String string) {
        // Bad syntax throws IllegalArgumentException here, whereas Minecraft's StringNbtReader
        // throws a CommandSyntaxException.
        class_2522 reader = new class_2522(string);
        class_2520 value = reader.value();
        reader.skip();
        if (!(value instanceof class_2487 nbt) || reader.pos < string.length()) {
            throw reader.error("Expected a single compound");
        }
        return nbt;
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " at position " + pos + ": " + text);
    }

    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private boolean accept(char c) {
        skip();
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!accept(c)) {
            throw error("Expected '" + c + "'");
        }
    }

    private class_2520 value() {
        if (accept('{')) {
            class_2487 nbt = new class_2487();
            if (!accept('}')) {
                do {
                    String key = string();
                    expect(':');
                    nbt.put(key, value());
                } while (accept(','));
                expect('}');
            }
            return nbt;
        }
        if (accept('[')) {
            // Only the I; prefix is read. Minecraft also parses [B; byte arrays and [L; long
            // arrays; here those fall through to an ordinary list and fail at the semicolon.
            if (text.startsWith("I;", pos)) {
                pos += 2;
                List<Integer> ints = new ArrayList<>();
                if (!accept(']')) {
                    do {
                        ints.add(((class_2514) value()).numberValue().intValue());
                    } while (accept(','));
                    expect(']');
                }
                return new class_2495(ints.stream().mapToInt(Integer::intValue).toArray());
            }
            // Elements of any mix of types are accepted here, while Minecraft rejects a list whose
            // elements differ in type.
            class_2499 list = new class_2499();
            if (!accept(']')) {
                do {
                    list.add(value());
                } while (accept(','));
                expect(']');
            }
            return list;
        }
        skip();
        boolean quoted = pos < text.length() && (text.charAt(pos) == '"' || text.charAt(pos) == '\'');
        String s = string();
        return quoted ? class_2519.method_23256(s) : literal(s);
    }

    /** A bare word as a number (with b/s/L/f/d suffix), a boolean, or a string. */
    private static class_2520 literal(String s) {
        try {
            char last = Character.toLowerCase(s.charAt(s.length() - 1));
            String digits = s.substring(0, s.length() - 1);
            switch (last) {
                case 'b': return class_2514.of(Byte.parseByte(digits));
                case 's': return class_2514.of(Short.parseShort(digits));
                case 'l': return class_2514.of(Long.parseLong(digits));
                case 'f': return class_2514.of(Float.parseFloat(digits));
                case 'd': return class_2514.of(Double.parseDouble(digits));
                default: return s.matches("-?\\d+") ? class_2514.of(Integer.parseInt(s)) : class_2514.of(Double.parseDouble(s));
            }
        } catch (NumberFormatException e) {
            return s.equals("true") || s.equals("false") ? class_2514.of((byte) (s.equals("true") ? 1 : 0)) : class_2519.method_23256(s);
        }
    }

    private String string() {
        skip();
        if (pos >= text.length()) {
            throw error("Expected a value");
        }
        char quote = text.charAt(pos);
        StringBuilder out = new StringBuilder();
        if (quote == '"' || quote == '\'') {
            for (pos++; pos < text.length() && text.charAt(pos) != quote; pos++) {
                if (text.charAt(pos) == '\\') {
                    pos++;
                }
                out.append(text.charAt(pos));
            }
            expect(quote);
            return out.toString();
        }
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_-.+".indexOf(text.charAt(pos)) >= 0)) {
            out.append(text.charAt(pos++));
        }
        if (out.length() == 0) {
            throw error("Expected a value");
        }
        return out.toString();
    }
}
