// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_4590 {
    public org.joml.Matrix4f method_22936() { return null; }
    public static com.mojang.serialization.Codec field_42532;
    public class_4590() {}
}
