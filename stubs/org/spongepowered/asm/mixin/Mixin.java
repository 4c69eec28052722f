package org.spongepowered.asm.mixin;

/** Stand-in for Mixin's @Mixin: names the game class a mixin class is woven into. */
public @interface Mixin {
    Class<?>[] value() default {};

    String[] targets() default {};
}
