package net.minecraft;

/** Stand-in for Minecraft's BipedEntityModel (class_572): the arms the mod poses. */
public class class_572<T extends class_1309> {
    public final class_630 field_3401 = new class_630();
    public final class_630 field_27433 = new class_630();
}
