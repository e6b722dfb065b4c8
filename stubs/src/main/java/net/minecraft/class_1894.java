// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1894 extends class_1887 {
    public static void method_8236(class_1309 a0, class_1937 a1, class_2338 a2, int a3) { }
    public class_1894() {}
}
