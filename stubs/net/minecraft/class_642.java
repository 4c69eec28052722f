package net.minecraft;

/** Stand-in for Minecraft's ServerInfo (class_642): a remote server's entry; the stand-in only runs its own server. */
public class class_642 {
    public String field_3761;
}
