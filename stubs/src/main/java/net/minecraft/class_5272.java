// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_5272 {
    public static void method_27879(class_1792 a0, class_2960 a1, class_6395 a2) { }
    public class_5272() {}
}
