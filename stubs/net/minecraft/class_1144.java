package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for Minecraft's SoundManager (class_1144): nothing is heard; each sound started is printed, and a sound
 * counts as playing while it ticks (until done), repeats, or for the tick it started.
 */
public class class_1144 {
    private final Consumer<String> out;
    private final List<class_1113> playing = new ArrayList<>();

    public class_1144(Consumer<String> out) {
        this.out = out;
    }

    /** Starts the sound; a silent one starts only if it must always play (it may fade in). */
    public void method_4873(class_1113 sound) {
        if (sound instanceof class_1117 t && t.method_4793() || sound.method_4781() <= 0 && !sound.method_4785()) {
            return;
        }
        playing.add(sound);
        out.accept("[client sound] " + sound.method_4775());
    }

    public void method_4870(class_1113 sound) {
        playing.remove(sound);
    }

    public boolean method_4877(class_1113 sound) {
        return playing.contains(sound);
    }

    /** One client tick: ticked sounds tick and end when done; sounds that neither tick nor repeat end. */
    public void tick() {
        for (class_1113 sound : List.copyOf(playing)) {
            boolean ended = sound instanceof class_1117 t ? tickDone(t) : !sound.method_4786();
            if (ended) {
                playing.remove(sound);
            }
        }
    }

    private static boolean tickDone(class_1117 sound) {
        sound.method_16896();
        return sound.method_4793();
    }

    /** Stops everything (the client leaves its world). */
    public void stopAll() {
        playing.clear();
    }
}
