package net.minecraft;

import com.mojang.datafixers.util.Either;

/**
 * Stand-in for Minecraft's SinglePoolElement (class_3781): a piece from one structure template. {@code location}
 * is public here, as the mod's access widener makes it.
 */
public class class_3781 extends class_3784 {
    public final Either<class_2960, class_3499> field_24015;

    public class_3781(Either<class_2960, class_3499> location) {
        this.field_24015 = location;
    }
}
