package com.example.mixin;

import com.example.client.ArcadeSoundSettings;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1113;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Applies the sound tuner to the game's sound system (class_1140 SoundSystem): each sound's volume, as play reads it
 *  for a sound about to start and as getAdjustedVolume re-reads it every tick, is scaled by its arcade factor. */
@Environment(EnvType.CLIENT)
@Mixin(targets = "net.minecraft.class_1140")
public abstract class SoundSystemMixin {
    @Redirect(method = {"method_4854(Lnet/minecraft/class_1113;)V", "method_4853(Lnet/minecraft/class_1113;)F"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1113;method_4781()F"))
    private float minigamesarcade$tunedVolume(class_1113 sound) {
        return sound.method_4781() * ArcadeSoundSettings.factor(sound);
    }
}
