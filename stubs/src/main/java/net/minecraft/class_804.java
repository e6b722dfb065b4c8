// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_804 {
    public static void method_23075(boolean a0, class_4587 a1) { }
    public class_804() {}
    public class_804(org.joml.Vector3f a0, org.joml.Vector3f a1, org.joml.Vector3f a2) {}
}
