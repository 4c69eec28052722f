package net.minecraft;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for Minecraft's ClientWorld (class_638): the client's copy of the server world, kept up to date by what
 * the server sends; other players appear as client players; sounds the player makes here are played.
 */
public class class_638 extends class_1937 {
    private final class_310 client;

    public class_638(class_310 client, class_5455 registries) {
        super(true, class_1937.field_25179, registries);
        this.client = client;
    }

    @Override
    protected class_2802 createChunkManager() {
        return new class_631(this);
    }

    public class_631 method_2935() {
        return (class_631) method_8398();
    }

    @Override
    public List<class_742> method_18456() {
        return method_8390(class_742.class, null, e -> true);
    }

    /** Other players are named from the server's player list. */
    @Override
    protected @Nullable class_1297 createSynced(EntityState state) {
        if (state.type() != class_1299.field_6097) {
            return super.createSynced(state);
        }
        class_3222 player = client.method_1576().method_3760().method_14602(state.uuid());
        return player == null ? null : new class_742(this, player.name());
    }

    /** A sound made by the client's own player is played (the server plays it to the others). */
    @Override
    public void method_43128(@Nullable class_1657 source, double x, double y, double z, class_3414 sound,
                             class_3419 category, float volume, float pitch) {
        if (source == client.field_1724) {
            play(x, y, z, sound, category, volume, pitch);
        }
    }

    @Override
    public void method_45446(class_2338 pos, class_3414 sound, class_3419 category, float volume, float pitch,
                             boolean useDistance) {
        play(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5, sound, category, volume, pitch);
    }

    private void play(double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch) {
        client.method_1483().method_4873(new class_1109(sound.method_14833(), category, volume, pitch, method_8409(), false,
                0, class_1113.class_1114.field_5476, x, y, z, false));
    }
}
