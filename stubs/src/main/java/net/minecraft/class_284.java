// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_284 extends class_278 {
    public void method_35657(float a0, float a1, float a2, float a3) {}
    public class_284() {}
}
