// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2507 {
    public static class_2487 method_30613(java.io.File a0) { return null; }
    public static void method_30614(class_2487 a0, java.io.File a1) { }
    public static void method_10628(class_2487 a0, java.io.DataOutput a1) throws java.io.IOException {}
    public static class_2487 method_10627(java.io.DataInput a0) throws java.io.IOException { return null; }
    public class_2507() {}
}
