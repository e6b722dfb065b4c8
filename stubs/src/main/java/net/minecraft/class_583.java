// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_583<T extends class_1297> extends class_3879 {
    public void method_2816(T a0, float a1, float a2, float a3) { }
    public float field_3447;
    public boolean field_3448;
    public boolean field_3449;
    public void method_2819(T a0, float a1, float a2, float a3, float a4, float a5) {}
    public class_583() {}
}
