package net.minecraft;

/** Stand-in for Minecraft's BlockEntityUpdateS2CPacket (class_2622): a block entity's sync data for the client. */
public record class_2622(class_2338 pos, class_2591<?> blockEntityType, class_2487 nbt) implements class_2596<class_2602> {
    /** Captures the block entity's initial chunk data now, with its world's registries. */
    public static class_2622 method_38585(class_2586 blockEntity) {
        return new class_2622(blockEntity.method_11016(), blockEntity.method_11017(),
                blockEntity.method_16887(blockEntity.method_10997().method_30349()));
    }
}
