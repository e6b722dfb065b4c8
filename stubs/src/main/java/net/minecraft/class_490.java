// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_490 extends class_465<class_1723> {
    public static void method_2486(class_332 a0, int a1, int a2, int a3, float a4, float a5, class_1309 a6) { }
    public static void method_48472(class_332 a0, int a1, int a2, int a3, org.joml.Quaternionf a4, org.joml.Quaternionf a5, class_1309 a6) { }
    public class_490() {}
}
