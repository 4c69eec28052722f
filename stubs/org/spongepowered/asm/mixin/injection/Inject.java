package org.spongepowered.asm.mixin.injection;

/** Stand-in for Mixin's @Inject: calls the annotated handler at the given points of the target methods. */
public @interface Inject {
    String[] method();

    At[] at();
}
