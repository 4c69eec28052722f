package net.minecraft;

import java.util.Optional;

/** Stand-in for Minecraft's RegistryEntry (class_6880): a value, with its registry key when registered. */
public interface class_6880<T> {
    T comp_349();

    Optional<class_5321<T>> getKey();

    default boolean method_40225(class_5321<T> key) {
        return getKey().filter(key::equals).isPresent();
    }

    /** Stand-in for RegistryEntry.Reference (class_6883): a registered value with its key. */
    final class class_6883<T> implements class_6880<T> {
        private final class_5321<T> key;
        private final T value;

        class_6883(class_5321<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public class_5321<T> registryKey() {
            return key;
        }

        public T comp_349() {
            return value;
        }

        public Optional<class_5321<T>> getKey() {
            return Optional.of(key);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
