// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2509 implements com.mojang.serialization.DynamicOps<class_2520> {
    public static class_2509 field_11560;
    public class_2509() {}
}
