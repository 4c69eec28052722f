package org.spongepowered.asm.mixin.injection;

/** Stand-in for Mixin's @Redirect: replaces a call in the target methods with the annotated handler. */
public @interface Redirect {
    String[] method();

    At at();
}
