package com.example.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2383;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_5819;

import org.jetbrains.annotations.Nullable;

/** A plush: a small block facing whoever placed it. Squeezing one with a voice makes it speak. */
public class PlushBlock extends class_2383 {

    /** What a squeeze plays: the sound, its pitch and random pitch spread, its volume and the chance it plays. */
    public record Voice(class_3414 sound, float pitch, float spread, float volume, float chance) {
        /** A mob's own sound, pitched up for the little plush. */
        public static Voice mob(class_3414 sound) {
            // Mob voices play at pitch 1.3 ± 0.1 and volume 0.6. A chance of 1.0 means they play
            // on every squeeze, since a random float is always below 1.
            return new Voice(sound, 1.3F, 0.1F, 0.6F, 1.0F);
        }
    }

    private final class_265 shape;
    @Nullable
    private final Voice voice;
    /** Added to the voice's pitch on every squeeze. */
    private final float squeakShift;

    /** {@code half} and {@code height} in pixels: the plush is {@code 2 * half} wide and centred. */
    public PlushBlock(class_4970.class_2251 settings, float half, float height, @Nullable Voice voice, float squeakShift) {
        super(settings);
        // The box is in pixels and centred on the block. For example, half 4 and height 8 give x
        // and z from 4 to 12 and y from 0 to 8.
        this.shape = method_9541(8 - half, 0, 8 - half, 8 + half, height, 8 + half);
        this.voice = voice;
        this.squeakShift = squeakShift;
        // The default state faces north. Placement then sets the real facing.
        method_9590(this.field_10647.method_11664().method_11657(field_11177, class_2350.field_11043));
    }

    @Override
    protected MapCodec<PlushBlock> method_53969() {
        // The codec hands back this very instance, because each plush carries its own size, voice
        // and shift, which a shared codec could not rebuild.
        return MapCodec.unit(() -> this);
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        // One shape fits every facing because the box is square in plan and centred.
        return shape;
    }

    @Override
    @Nullable
    public class_2680 method_9605(class_1750 context) {
        // This takes the opposite of the direction the placement context reports, so the plush
        // faces back toward whoever placed it.
        return method_9564().method_11657(field_11177, context.method_8042().method_10153());
    }

    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_3965 hit) {
        // Silent plushes stop here, before any random draw.
        if (voice == null) {
            return class_1269.field_5811;
        }
        class_5819 random = level.method_8409();
        // Only the server rolls the chance and plays the sound, so it is heard once. The null
        // player leaves no one out, so the squeezer hears it too.
        if (!level.method_8608() && random.method_43057() < voice.chance()) {
            // For example, a mob voice with shift 0.2 gives pitch 1.5 ± 0.1, anywhere from 1.4 to
            // 1.6.
            float pitch = voice.pitch() + squeakShift + (random.method_43057() * 2.0F - 1.0F) * voice.spread();
            level.method_8396(null, pos, voice.sound(), class_3419.field_15245, voice.volume(), pitch);
        }
        // This result is returned on both sides, even when the chance roll fails.
        return class_1269.field_5812;
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // The facing must be registered here, or setting it in the constructor or at placement
        // fails.
        builder.method_11667(field_11177);
    }
}
