package net.minecraft;

/** Stand-in for Minecraft's ModelPart (class_630): a part's rotation. */
public class class_630 {
    public float field_3654;
    public float field_3675;
    public float field_3674;

    public void method_17138(class_630 part) {
        field_3654 = part.field_3654;
        field_3675 = part.field_3675;
        field_3674 = part.field_3674;
    }
}
