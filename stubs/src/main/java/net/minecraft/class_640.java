// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_640 {
    public int method_2959() { return 0; }
    public com.mojang.authlib.GameProfile method_2966() { return null; }
    public class_2960 method_2968() { return null; }
    public String method_2977() { return ""; }
    public class_640() {}
}
