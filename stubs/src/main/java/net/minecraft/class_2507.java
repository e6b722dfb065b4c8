// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2507 {
    public static class_2487 method_30613(java.io.File a0) { return null; }
    public static void method_30614(class_2487 a0, java.io.File a1) { }
    public class_2507() {}
}
