package com.example.compat;

import com.example.MiniGamesArcade;
import com.mojang.serialization.Codec;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_26;
import net.minecraft.class_7225;

/** World saved data kept through a codec: a {@link SavedDataType} maps it onto 1.21.1's PersistentState. */
public abstract class CompatSavedData extends class_18 {
    private Codec<CompatSavedData> codec;

    /** The saved data of this type in the manager's world, loading it from disk or creating it on first use. */
    @SuppressWarnings("unchecked")
    public static <T extends CompatSavedData> T get(class_26 manager, SavedDataType<T> type) {
        T data = manager.method_17924(new class_18.class_8645<>(type.constructor(), (nbt, registries) -> {
            class_2520 element = nbt.method_10580("data");
            T loaded = element == null ? null : type.codec().parse(registries.method_57093(class_2509.field_11560), element)
                    .resultOrPartial(e -> MiniGamesArcade.LOGGER.warn("Could not load {}: {}", type.id(), e))
                    .orElse(null);
            return loaded != null ? loaded : type.constructor().get();
        }, type.dataFixType()), fileName(type));
        ((CompatSavedData) data).codec = (Codec<CompatSavedData>) type.codec();
        return data;
    }

    /** The id as a legal file name: {@code minigamesarcade:arcade_daily} is saved as {@code minigamesarcade_arcade_daily}. */
    static String fileName(SavedDataType<?> type) {
        return type.id().method_12836() + "_" + type.id().method_12832().replace('/', '_');
    }

    @Override
    public class_2487 method_75(class_2487 nbt, class_7225.class_7874 registries) {
        codec.encodeStart(registries.method_57093(class_2509.field_11560), this)
                .resultOrPartial(e -> MiniGamesArcade.LOGGER.warn("Could not save {}: {}", getClass().getSimpleName(), e))
                .ifPresent(element -> nbt.method_10566("data", element));
        return nbt;
    }
}
