package net.minecraft;

/** Stand-in for Minecraft's CustomPayload (class_8710): a mod packet with a typed id. */
public interface class_8710 {
    class_9154<? extends class_8710> method_56479();

    /** Stand-in for CustomPayload.Id (class_9154): the id naming a payload type. */
    record class_9154<T extends class_8710>(class_2960 id) {
    }
}
