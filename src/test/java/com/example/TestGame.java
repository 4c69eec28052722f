package com.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.client.main.Console;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/** Starts the program as the launcher does and plays it through console lines, keeping what was printed. */
public final class TestGame implements AutoCloseable {
    public static final String TICKET = "minigamesarcade:prize_ticket";
    public static final String TOKEN = "minigamesarcade:arcade_token";
    /**
     * Matches "[inv] slot: count x id "name"" lines.
     */
    private static final Pattern INV = Pattern.compile("\\[inv] \\d+: (\\d+) x (\\S+) \"(.*)\"");
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final Console console;
    private int mark;

    public TestGame(Path dir) throws Exception {
        this.console = Main.start(dir, new PrintStream(this.bytes, true, StandardCharsets.UTF_8));
    }

    /** Runs console lines and returns what they printed. */
    public String run(String... lines) {
        for (String line : lines) {
            this.console.exec(line);
        }
        String all = this.bytes.toString(StandardCharsets.UTF_8);
        // mark makes each run return only the output since the previous run. log() leaves mark
        // alone.
        String out = all.substring(this.mark);
        this.mark = all.length();
        return out;
    }

    /** Everything printed since the start. */
    public String log() {
        return this.bytes.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        this.console.stop();
    }

    /** Ticks (each followed by the lines) until the output shows the regex or maxTicks passed; returns the output. */
    public String tickUntil(String regex, int maxTicks, String... after) {
        Pattern p = Pattern.compile(regex);
        StringBuilder out = new StringBuilder();
        // The regex is tested only against output of this call, before each tick. After maxTicks
        // ticks the output is returned even without a match, so callers must check it.
        for (int t = 0; t < maxTicks && !p.matcher(out).find(); t++) {
            out.append(run("tick")).append(run(after));
        }
        return out.toString();
    }

    /** How many of an item (registry id or shown name) the console's player holds now. */
    public int count(String item) {
        return count(run("inv"), item);
    }

    /** How many of an item (registry id or shown name) the {@code inv} lines of an output list. */
    public static int count(String inv, String item) {
        int n = 0;
        for (Matcher m = INV.matcher(inv); m.find(); ) {
            if (m.group(2).equals(item) || m.group(3).equals(item)) n += Integer.parseInt(m.group(1));
        }
        return n;
    }

    /** The console line clicking the middle of the widget with this label in a {@code screen} output. */
    public static String click(String screen, String label) {
        // The label must end the line, so a label that is a prefix of a longer one does not match.
        // Pattern.quote keeps regex characters literal.
        Matcher m = Pattern.compile("\\[widget] (\\d+) (\\d+) (\\d+) (\\d+) " + Pattern.quote(label) + "\\R").matcher(screen);
        assertTrue(m.find(), screen);
        // Centre by integer halving: x + w/2, y + h/2.
        return "click " + (Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(3)) / 2) + " "
                + (Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(4)) / 2);
    }

    /** The screen open on the client, or null. */
    public static class_437 screen() {
        return class_310.method_1551().field_1755;
    }

    /** A field's value read by reflection, private or inherited (of a class given as owner: its static field). */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object owner, String name) throws ReflectiveOperationException {
        // Searches up the superclasses. At the top the last NoSuchFieldException is rethrown. For
        // a Class owner its own fields are searched and read with a null receiver.
        for (Class<?> c = owner instanceof Class<?> k ? k : owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner instanceof Class<?> ? null : owner);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    /** Base of a test class sharing one program {@code g}: started in a fresh folder before its tests, stopped after. */
    public abstract static class Shared {
        /**
         * Static, so one folder and one game serve every test of the class.
         */
        @TempDir
        protected static Path dir;
        protected static TestGame g;

        @BeforeAll
        protected static void startGame() throws Exception {
            g = new TestGame(dir);
        }

        @AfterAll
        protected static void stopGame() {
            g.close();
        }
    }
}
