// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_5532 {
    public static class_243 method_31511(class_1314 a0, int a1, int a2, class_243 a3) { return null; }
    public class_5532() {}
}
