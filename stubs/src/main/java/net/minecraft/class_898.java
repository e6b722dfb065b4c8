// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_898 {
    public void method_3948(boolean a0) { }
    public class_897 method_3953(class_1297 a0) { return null; }
    public void method_3954(class_1297 a0, double a1, double a2, double a3, float a4, float a5, class_4587 a6, class_4597 a7, int a8) { }
    public org.joml.Quaternionf method_24197() { return null; }
    public class_898() {}
}
