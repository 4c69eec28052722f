package org.spongepowered.asm.mixin.injection.callback;

/** Stand-in for Mixin's CallbackInfo: the handle an @Inject handler gets for a void target method. */
public class CallbackInfo {
}
