// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_5607 {
    public class_630 method_32109() { return null; }
    public static class_5607 method_32110(class_5609 a0, int a1, int a2) { return new class_5607(); }
    public class_5607() {}
}
