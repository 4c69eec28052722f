package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** Stand-in for Minecraft's ItemGroup (class_1761): a creative tab with a name, an icon and its entries. */
public class class_1761 {
    private final class_2561 displayName;
    private final Supplier<class_1799> icon;
    private final class_7914 entryCollector;

    private class_1761(class_2561 displayName, Supplier<class_1799> icon, class_7914 entryCollector) {
        this.displayName = displayName;
        this.icon = icon;
        this.entryCollector = entryCollector;
    }

    public static class_7913 method_47307(class_7915 location, int column) {
        return new class_7913();
    }

    public class_2561 getDisplayName() {
        return displayName;
    }

    public class_1799 getIcon() {
        return icon.get();
    }

    /** Host: runs the entry collector and returns what it added, in order. */
    public List<class_1799> getDisplayStacks(class_7225.class_7874 lookup) {
        List<class_1799> stacks = new ArrayList<>();
        entryCollector.accept(new class_8128(lookup), stacks::add);
        return stacks;
    }

    /** Stand-in for ItemGroup.Row (class_7915). */
    public enum class_7915 {
        /** TOP. */
        field_41049
    }

    /** Stand-in for ItemGroup.Entries (class_7704). */
    @FunctionalInterface
    public interface class_7704 {
        void method_45420(class_1799 stack);

        default void method_45421(class_1935 item) {
            method_45420(new class_1799(item));
        }
    }

    /** Stand-in for ItemGroup.EntryCollector (class_7914). */
    @FunctionalInterface
    public interface class_7914 {
        void accept(class_8128 displayContext, class_7704 entries);
    }

    /** Stand-in for ItemGroup.DisplayContext (class_8128): the registries the entries may look into. */
    public record class_8128(class_7225.class_7874 comp_1253) {
    }

    /** Stand-in for ItemGroup.Builder (class_7913). */
    public static class class_7913 {
        private class_2561 displayName;
        private Supplier<class_1799> icon;
        private class_7914 entryCollector;

        public class_7913 method_47321(class_2561 displayName) {
            this.displayName = displayName;
            return this;
        }

        public class_7913 method_47320(Supplier<class_1799> iconSupplier) {
            this.icon = iconSupplier;
            return this;
        }

        public class_7913 method_47317(class_7914 entryCollector) {
            this.entryCollector = entryCollector;
            return this;
        }

        public class_1761 method_47324() {
            return new class_1761(displayName, icon, entryCollector);
        }
    }
}
