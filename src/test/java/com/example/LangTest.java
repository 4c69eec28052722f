/*
 * Collects every translation key the main sources and the game's data tables name, and checks that
 * the English language file has each one. It reads the language file from the classpath and every
 * .java file under src/main/java, relative to the working directory. It then gathers keys in three
 * ways: quoted full keys, keys passed to per-class tr helpers joined to that helper's prefix, and
 * keys built from data such as garden cards, duel games and registered items. Keys the file
 * already has are removed, and any left fail the test.
 */
package com.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.arcade.DanceChart;
import com.example.arcade.GardenSim;
import com.example.arcade.PrizeWheel;
import com.example.duel.DuelRules;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.class_7923;

import org.junit.jupiter.api.Test;

class LangTest {
    /**
     * A quoted full key, optionally behind dotted words: "item.minigamesarcade.arcade_token"
     * matches, but a prefix such as "minigamesarcade.garden." does not, because the key must end
     * in a letter or digit.
     */
    private static final Pattern LITERAL = Pattern.compile("\"((?:[a-zA-Z]+\\.)*minigamesarcade\\.[a-z0-9_.]*[a-z0-9])\"");
    /** A {@code tr(key, args)} helper that puts a fixed prefix before its key. */
    private static final Pattern HELPER = Pattern.compile("tr\\(String key, Object\\.\\.\\. args\\) \\{\\s*return [^;]*\"(minigamesarcade\\.[a-z_.]+\\.)\" \\+ key");
    /** A helper call with a literal key, or two in a ternary: {@code tr("a")}, {@code Cls.tr(c ? "a" : "b")}. */
    private static final Pattern CALL = Pattern.compile(
            "(?<!\\w)(?:(\\w+)\\.)?tr\\((?:[^\"();]*\\?\\s*)?\"([a-z0-9_.]*[a-z0-9])\"(?!\\s*\\+)(?:\\s*:\\s*\"([a-z0-9_.]*[a-z0-9])\")?");

    @Test
    void everyKeyTheCodeNamesIsTranslated() throws IOException {
        JsonObject lang;
        try (var in = LangTest.class.getResourceAsStream("/assets/minigamesarcade/lang/en_us.json")) {
            lang = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        Map<Path, String> sources = new HashMap<>();
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path f : files.filter(f -> f.toString().endsWith(".java")).toList()) {
                sources.put(f, Files.readString(f));
            }
        }
        // Keyed by simple class name, so a Foo.tr(...) call in another file finds Foo's prefix.
        // Only the first helper in a file is read.
        Map<String, String> prefixes = new HashMap<>();
        sources.forEach((f, s) -> {
            Matcher h = HELPER.matcher(s);
            if (h.find()) prefixes.put(f.getFileName().toString().replace(".java", ""), h.group(1));
        });
        Set<String> keys = new TreeSet<>();
        sources.forEach((f, s) -> {
            LITERAL.matcher(s).results().forEach(m -> keys.add(m.group(1)));
            String own = prefixes.get(f.getFileName().toString().replace(".java", ""));
            Matcher c = CALL.matcher(s);
            while (c.find()) {
                // Qualified calls use the named class's prefix and unqualified ones use the file's
                // own. A call with no known prefix is skipped. With prefix
                // "minigamesarcade.duel.", tr(won ? "win" : "lose") adds minigamesarcade.duel.win
                // and minigamesarcade.duel.lose. A call like tr("a" + x) is not matched, because
                // the pattern rejects a literal followed by +.
                String prefix = c.group(1) != null ? prefixes.get(c.group(1)) : own;
                if (prefix == null) continue;
                keys.add(prefix + c.group(2));
                if (c.group(3) != null) keys.add(prefix + c.group(3));
            }
        });
        // These keys are only built at run time, so they are listed from the tables. Each card
        // needs a name and a .desc, and each boss also needs a boss_sub line.
        String g = "minigamesarcade.garden.";
        for (String card : GardenSim.CARD_IDS) keys.addAll(List.of(g + "card." + card, g + "card." + card + ".desc"));
        for (int mob = 0; mob < GardenSim.MOB_IDS.length; mob++) {
            keys.add(g + "mob." + GardenSim.MOB_IDS[mob]);
            if (GardenSim.isBoss(mob)) keys.add(g + "boss_sub." + GardenSim.MOB_IDS[mob]);
        }
        for (GardenSim.Level level : GardenSim.LEVELS) keys.add(g + "level." + level.id());
        // Each duel game needs five keys: its title, .short, .desc, controls text and final text.
        for (String game : DuelRules.GAMES) {
            String t = DuelRules.titleKey(game);
            keys.addAll(List.of(t, t + ".short", t + ".desc", "minigamesarcade.duel.controls." + game, "minigamesarcade.duel.final." + game));
        }
        for (DanceChart.Difficulty d : DanceChart.Difficulty.values()) {
            keys.addAll(List.of("minigamesarcade.dance.diff." + d.key(), "minigamesarcade.dance.diff_short." + d.key()));
        }
        // The mod's initializer runs before the game, wheel and prize lists and the registry are
        // read below, so entries it registers are present when the registry is streamed.
        new MiniGamesArcade().onInitialize();
        for (ArcadeGame game : ArcadeGame.values()) keys.addAll(List.of(game.titleKey(), game.titleKey() + ".short"));
        PrizeWheel.segments().forEach(segment -> keys.add(segment.nameKey()));
        ArcadeEconomy.clawPrizes().forEach(prize -> keys.add(prize.nameKey()));
        class_7923.field_41178.stream().filter(item -> class_7923.field_41178.method_10221(item).method_12836().equals("minigamesarcade"))
                .forEach(item -> keys.add(item.method_7876()));
        // Only untranslated keys remain. Because keys is a TreeSet, a failure prints them sorted.
        keys.removeIf(lang::has);
        assertEquals(Set.of(), keys);
    }
}
