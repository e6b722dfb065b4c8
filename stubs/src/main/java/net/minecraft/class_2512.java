// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2512 {
    public static class_2487 method_10684(class_2487 a0, com.mojang.authlib.GameProfile a1) { return null; }
    public static class_2487 method_10686(class_2680 a0) { return null; }
    public static class_2495 method_25929(java.util.UUID a0) { return null; }
    public static java.util.UUID method_25930(class_2520 a0) { return null; }
    public class_2512() {}
}
