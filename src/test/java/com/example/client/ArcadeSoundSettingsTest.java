package com.example.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.TestGame;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_1101;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_2338;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The sound tuner's machine levels (set on a machine, or saved by an earlier session and read back), its sliders and
 * its mute switch are the factor a machine's sounds are played at (the mixin on the sound system applies it).
 */
class ArcadeSoundSettingsTest {
    /** A sound a machine plays, tagged with its kind and the machine. */
    private static final class MachineSound extends class_1101 implements ArcadeSoundSettings.Tagged {
        private final int kind;
        private final class_2338 pos;

        MachineSound(int kind, class_2338 pos) {
            // The sound itself plays no part here; its kind and position select the level.
            super(class_3417.field_14793.comp_349(), class_3419.field_15245, class_1113.method_43221());
            this.kind = kind;
            this.pos = pos;
        }

        /**
         * No per-tick behaviour is needed; the sound is only passed to factor.
         */
        @Override
        public void method_16896() {
        }

        @Override
        public int arcadeKind() {
            return kind;
        }

        @Override
        public class_2338 arcadePos() {
            return pos;
        }
    }

    @Test
    void tunedLevelsAndSlidersScaleTheMachinesSounds(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("config/minigamesarcade-machine-volumes.properties");
        Files.createDirectories(file.getParent());
        // A level of 3 for (5, -60, 2) in this world, as an earlier session would have saved it;
        // colons are escaped as a properties file needs.
        Files.writeString(file, "sp\\:world|minecraft\\:overworld@5,-60,2=3\n");
        try (TestGame g = new TestGame(dir)) {
            String out = g.run("give minigamesarcade:sound_tuner", "give minigamesarcade:arcade_cabinet",
                    "place minigamesarcade:arcade_cabinet 0 -60 2 north", "tick 2", "use 0 -60 2", "use 0 -60 2");
            // After two uses the cabinet's level is saved as 2 and announced as 33 %.
            assertTrue(out.contains("[actionbar Player] Machine volume: 33%"), out);
            MachineSound sfx = new MachineSound(ArcadeSoundSettings.KIND_SFX, new class_2338(0, -60, 2));
            assertEquals(0.33F, ArcadeSoundSettings.factor(sfx), 1e-6);
            // Level 3, read back from the file, plays at 0.
            assertEquals(0F, ArcadeSoundSettings.factor(new MachineSound(ArcadeSoundSettings.KIND_SFX, new class_2338(5, -60, 2))));
            // A machine with no saved level plays at full volume.
            assertEquals(1F, ArcadeSoundSettings.factor(new MachineSound(ArcadeSoundSettings.KIND_SFX, new class_2338(-9, -60, 3))));
            // A UI click outside any arcade screen or game is not the arcade's.
            assertEquals(1F, ArcadeSoundSettings.factor(class_1109.method_4757(class_3417.field_14793.comp_349(), 1F, 1F)));
            String saved = Files.readString(file);
            assertTrue(saved.contains("overworld@0,-60,2=2") && saved.contains("overworld@5,-60,2=3"), saved);

            // Sneak-use opens the settings: game sounds to 50 %, music to 80 % (clicks along the 210 px sliders).
            out = g.run("sneak on", "tick", "useitem", "tick", "click 213 78", "click 273.6 102", "tick", "screen");
            assertTrue(out.contains("[screen] SoundTunerScreen") && out.contains("Game sounds: 50%") && out.contains("Music: 80%"), out);
            // The slider and the machine level multiply: 0.5 × 0.33 = 0.165.
            assertEquals(0.5F * 0.33F, ArcadeSoundSettings.factor(sfx), 1e-6);
            // Music follows its own slider: 0.8 × 0.33 = 0.264.
            assertEquals(0.8F * 0.33F, ArcadeSoundSettings.factor(new MachineSound(ArcadeSoundSettings.KIND_MUSIC, sfx.pos)), 1e-6);
            // The click at 213, 149 mutes all machines; the client file is read only after the
            // screen is closed.
            out = g.run("click 213 149", "esc", "tick");
            // Muted, the factor is 0 whatever the sliders hold.
            assertEquals(0F, ArcadeSoundSettings.factor(sfx));
            saved = Files.readString(dir.resolve("config/minigamesarcade-client.properties"));
            assertTrue(saved.contains("arcade_sfx_volume=0.5") && saved.contains("mute_all_machines=true"), saved);
        }
    }
}
