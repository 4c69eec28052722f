package net.minecraft;

/** Stand-in for Minecraft's PlayerEntityModel (class_591): the sleeves over the arms. */
public class class_591<T extends class_1309> extends class_572<T> {
    public final class_630 field_3486 = new class_630();
    public final class_630 field_3484 = new class_630();
}
