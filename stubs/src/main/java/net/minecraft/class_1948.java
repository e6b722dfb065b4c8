// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1948 {
    public static boolean method_8660(class_1317.class_1319 a0, class_4538 a1, class_2338 a2, class_1299 a3) { return false; }
    public class_1948() {}
}
