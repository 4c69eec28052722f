package net.minecraft;

import java.util.function.UnaryOperator;

/** Stand-in for Minecraft's DataComponentTypes (class_9334): the vanilla components this mod sets or reads. */
public final class class_9334 {
    /** CUSTOM_DATA. */
    public static final class_9331<class_9279> field_49628 = register("custom_data",
            b -> b.method_57881(class_9279.CODEC).method_57882(class_9279.PACKET_CODEC));
    /** ITEM_NAME. */
    public static final class_9331<class_2561> field_50239 = register("item_name",
            b -> b.method_57881(class_8824.CODEC).method_57882(class_8824.field_49666));
    /** LORE. */
    public static final class_9331<class_9290> field_49632 = register("lore",
            b -> b.method_57881(class_9290.CODEC).method_57882(class_9290.PACKET_CODEC));
    /** MAP_COLOR. */
    public static final class_9331<class_9294> field_49645 = register("map_color",
            b -> b.method_57881(class_9294.CODEC).method_57882(class_9294.PACKET_CODEC));
    /** MAP_ID. */
    public static final class_9331<class_9209> field_49646 = register("map_id",
            b -> b.method_57881(class_9209.CODEC).method_57882(class_9209.PACKET_CODEC));
    /** ENTITY_DATA. */
    public static final class_9331<class_9279> field_49609 = register("entity_data",
            b -> b.method_57881(class_9279.CODEC).method_57882(class_9279.PACKET_CODEC));
    /** BLOCK_STATE. */
    public static final class_9331<class_9275> field_49623 = register("block_state",
            b -> b.method_57881(class_9275.CODEC).method_57882(class_9275.PACKET_CODEC));

    private class_9334() {
    }

    /**
     * Registers the built type as Minecraft does, but only the seven components above exist here,
     * whereas Minecraft's DataComponentTypes registers every vanilla component.
     */
    private static <T> class_9331<T> register(String id, UnaryOperator<class_9331.class_9332<T>> builder) {
        return class_2378.method_10230(class_7923.field_49658, class_2960.method_60656(id),
                builder.apply(class_9331.method_57873()).method_57880());
    }
}
