package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

/** Stand-in for Minecraft's JukeboxSong (class_9793): a data-driven song a jukebox can play. */
public record class_9793(class_3414 soundEvent, class_2561 description, float lengthInSeconds, int comp_2838) {
    /** The jukebox_song data file: sound_event id, description {"translate": key}, length and comparator level. */
    public static final Codec<class_9793> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.comapFlatMap(class_9793::soundById, s -> s.method_14833().toString())
                    .fieldOf("sound_event").forGetter(class_9793::soundEvent),
            Codec.STRING.fieldOf("translate").codec()
                    .xmap(key -> (class_2561) class_2561.method_43471(key), text -> ((class_5250) text).getKey())
                    .fieldOf("description").forGetter(class_9793::description),
            Codec.FLOAT.fieldOf("length_in_seconds").forGetter(class_9793::lengthInSeconds),
            Codec.INT.fieldOf("comparator_output").forGetter(class_9793::comp_2838)
    ).apply(i, class_9793::new));

    private static DataResult<class_3414> soundById(String id) {
        class_3414 sound = class_7923.field_41172.method_10223(class_2960.method_60654(id));
        return sound != null ? DataResult.success(sound) : DataResult.error(() -> "Unknown sound event " + id);
    }

    /** The song the stack's item plays, looked up in the world's jukebox_song registry. */
    public static Optional<class_6880<class_9793>> method_60753(class_7225.class_7874 registryLookup, class_1799 stack) {
        class_5321<class_9793> key = stack.method_7909().getJukeboxSong();
        return key == null ? Optional.empty() : registryLookup.<class_9793>method_46759(class_7924.field_52176)
                .flatMap(songs -> songs.method_46746(key)).map(entry -> entry);
    }

    /** Whether a song that has played this many ticks is over (one second of silence after its length). */
    public boolean shouldStopPlaying(long ticksPlaying) {
        return ticksPlaying >= (long) Math.ceil(lengthInSeconds * 20.0F) + 20;
    }
}
