package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Stand-in for Minecraft's LootPool (class_55): rolls a number of times, each roll one weighted entry. */
public final class class_55 {
    private final class_5658 rolls;
    private final List<class_79> entries;

    private class_55(class_5658 rolls, List<class_79> entries) {
        this.rolls = rolls;
        this.entries = entries;
    }

    public static class_56 method_347() {
        return new class_56();
    }

    public void addGeneratedLoot(Consumer<class_1799> lootConsumer, class_5819 random) {
        int total = entries.stream().mapToInt(class_79::getWeight).sum();
        // Only the base rolls count and weights are fixed; Minecraft's LootPool also adds
        // luck-scaled bonus rolls, checks pool conditions and lets entry quality shift weights
        // with luck.
        for (int n = rolls.nextInt(random); n > 0 && total > 0; n--) {
            int pick = random.method_43048(total);
            for (class_79 entry : entries) {
                pick -= entry.getWeight();
                if (pick < 0) {
                    entry.generateLoot(lootConsumer);
                    break;
                }
            }
        }
    }

    /** Stand-in for LootPool.Builder (class_55$class_56). */
    public static final class class_56 {
        private class_5658 rolls = class_44.method_32448(1.0F);
        private final List<class_79> entries = new ArrayList<>();

        public class_56 method_352(class_5658 rolls) {
            this.rolls = rolls;
            return this;
        }

        public class_56 method_351(class_79.class_80 entry) {
            entries.add(entry.build());
            return this;
        }

        public class_55 build() {
            return new class_55(rolls, List.copyOf(entries));
        }
    }
}
