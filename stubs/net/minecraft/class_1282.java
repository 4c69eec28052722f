package net.minecraft;

/** Stand-in for Minecraft's DamageSource (class_1282): the stand-in deals no damage, so it carries nothing. */
public class class_1282 {
}
