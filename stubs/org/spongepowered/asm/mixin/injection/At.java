package org.spongepowered.asm.mixin.injection;

/** Stand-in for Mixin's @At: the point in a target method where an injector acts. */
public @interface At {
    String value();

    String target() default "";
}
