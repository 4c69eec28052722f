/*
 * Hooks the end of the player model's pose method so SkeeThrowAnim.apply can lay the throw pose
 * over the arms after vanilla has set them. The cast through Object lets the mixin pass itself as
 * the model.
 */
package com.example.mixin;

import com.example.client.SkeeThrowAnim;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_591;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws the Skee-Ball throw: at the end of PlayerEntityModel.setAngles the throw pose is laid over the arms. */
@Environment(EnvType.CLIENT)
@Mixin(class_591.class)
public abstract class PlayerEntityModelMixin {
    /**
     * TAIL places the call after every vanilla angle assignment, which would otherwise overwrite
     * the throw pose.
     */
    @Inject(method = "method_2819(Lnet/minecraft/class_1309;FFFFF)V", at = @At("TAIL"))
    private void minigamesarcade$skeeThrow(class_1309 entity, float limbAngle, float limbDistance, float age,
                                           float headYaw, float headPitch, CallbackInfo ci) {
        SkeeThrowAnim.apply(entity, (class_591<?>) (Object) this);
    }
}
