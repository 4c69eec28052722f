package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Stand-in launcher's console: each line is one player action. The host's parts add their commands through
 * {@link #command}; {@code tick [n]} advances whatever registered a ticker, {@code quit} ends the session.
 */
public final class Console {
    /** One console command: the words after its name, and the console to print to. */
    @FunctionalInterface
    public interface Command {
        void run(String[] args, Console console) throws Exception;
    }

    private static final Map<String, Command> COMMANDS = new LinkedHashMap<>();
    private static final List<Runnable> TICKERS = new ArrayList<>();
    private static final List<Consumer<Console>> STARTED = new ArrayList<>();
    private static final List<Runnable> STOPPED = new ArrayList<>();

    private final PrintStream out;
    private boolean quit;

    Console(PrintStream out) {
        this.out = out;
    }

    /** Adds a console command (the host's parts call this as they start). */
    public static void command(String name, Command command) {
        COMMANDS.put(name, command);
    }

    /** The command of that name, or null (a part may wrap a command another added). */
    public static Command command(String name) {
        return COMMANDS.get(name);
    }

    /** Adds something that advances one game tick on {@code tick}. */
    public static void ticker(Runnable ticker) {
        TICKERS.add(ticker);
    }

    /** Runs once the entrypoints have run, with the console that the session uses. */
    public static void onStarted(Consumer<Console> hook) {
        STARTED.add(hook);
    }

    /** Runs when the session ends. */
    public static void onStopped(Runnable hook) {
        STOPPED.add(hook);
    }

    static void fireStarted(Console console) {
        for (Consumer<Console> hook : List.copyOf(STARTED)) {
            hook.accept(console);
        }
    }

    public void println(String line) {
        this.out.println(line);
    }

    /** Reads and runs commands until {@code quit} or end of input. */
    public void run(BufferedReader in) {
        try {
            String line;
            while (!this.quit && (line = in.readLine()) != null) {
                exec(line);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs one command line; errors are printed, not thrown, as a game would show them. */
    public void exec(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return;
        }
        String[] words = trimmed.split("\\s+");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        switch (words[0]) {
            case "quit" -> this.quit = true;
            case "tick" -> tick(args.length > 0 ? Integer.parseInt(args[0]) : 1);
            default -> {
                Command command = COMMANDS.get(words[0]);
                if (command == null) {
                    println("Unknown command: " + words[0]);
                    return;
                }
                try {
                    command.run(args, this);
                } catch (Exception e) {
                    println("Error: " + e);
                }
            }
        }
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            for (Runnable ticker : List.copyOf(TICKERS)) {
                ticker.run();
            }
        }
    }

    public boolean quit() {
        return this.quit;
    }

    /** Ends the session: runs the stop hooks and forgets what this session registered. */
    public void stop() {
        for (Runnable hook : List.copyOf(STOPPED)) {
            hook.run();
        }
        COMMANDS.clear();
        TICKERS.clear();
        STARTED.clear();
        STOPPED.clear();
        println("[launcher] stopped");
    }
}
