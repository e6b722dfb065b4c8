// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_702 {
    public class_703 method_3056(class_2394 a0, double a1, double a2, double a3, double a4, double a5, double a6) { return null; }
    public class_702() {}
}
