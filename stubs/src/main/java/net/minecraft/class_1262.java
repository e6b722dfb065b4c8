// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1262 {
    public static class_2487 method_5426(class_2487 a0, class_2371 a1) { return null; }
    public static void method_5429(class_2487 a0, class_2371 a1) { }
    public class_1262() {}
}
