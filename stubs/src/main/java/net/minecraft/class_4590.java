// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_4590 {
    public org.joml.Matrix4f method_22936() { return null; }
    public static com.mojang.serialization.Codec<class_4590> field_42532;
    public class_4590() {}
    public class_4590(org.joml.Vector3f a0, org.joml.Quaternionf a1, org.joml.Vector3f a2, org.joml.Quaternionf a3) {}
}
