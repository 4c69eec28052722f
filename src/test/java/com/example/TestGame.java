package com.example;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.client.main.Console;
import net.minecraft.client.main.Main;

/** Starts the program as the launcher does and plays it through console lines, keeping what was printed. */
public final class TestGame implements AutoCloseable {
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
}
