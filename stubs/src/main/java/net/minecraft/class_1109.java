// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1109 implements class_1113 {
    public static class_1109 method_4757(class_3414 a0, float a1, float a2) { return new class_1109(); }
    public class_1109() {}
}
