package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Stand-in for brigadier's StringReader: a cursor over a command line with the usual token readers. */
public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    public boolean canRead(int length) {
        return cursor + length <= string.length();
    }

    public boolean canRead() {
        return canRead(1);
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public char read() {
        return string.charAt(cursor++);
    }

    public void skip() {
        cursor++;
    }

    public void skipWhitespace() {
        while (canRead() && Character.isWhitespace(peek())) {
            skip();
        }
    }

    public void expect(char c) throws CommandSyntaxException {
        if (!canRead() || peek() != c) {
            throw error("Expected '" + c + "'");
        }
        skip();
    }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) {
            skip();
        }
        return string.substring(start, cursor);
    }

    /** Reads a "..." or '...' string with backslash escapes. */
    public String readQuotedString() throws CommandSyntaxException {
        char quote = read();
        StringBuilder out = new StringBuilder();
        while (canRead()) {
            char c = read();
            if (c == '\\' && canRead()) {
                out.append(read());
            } else if (c == quote) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    public String readString() throws CommandSyntaxException {
        return canRead() && (peek() == '"' || peek() == '\'') ? readQuotedString() : readUnquotedString();
    }

    public boolean readBoolean() throws CommandSyntaxException {
        String word = readString();
        if (!word.equals("true") && !word.equals("false")) {
            throw error("Invalid bool, expected true or false but found '" + word + "'");
        }
        return word.equals("true");
    }

    public int readInt() throws CommandSyntaxException {
        return (int) readNumber(false);
    }

    public long readLong() throws CommandSyntaxException {
        return (long) readNumber(false);
    }

    public double readDouble() throws CommandSyntaxException {
        return readNumber(true);
    }

    public float readFloat() throws CommandSyntaxException {
        return (float) readNumber(true);
    }

    private double readNumber(boolean decimal) throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && (Character.isDigit(peek()) || peek() == '-' || decimal && peek() == '.')) {
            skip();
        }
        String number = string.substring(start, cursor);
        try {
            return decimal ? Double.parseDouble(number) : Long.parseLong(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw error("Invalid number '" + number + "'");
        }
    }

    public CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message + " at position " + cursor + ": " + string);
    }
}
