// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3218 extends class_1937 implements class_5425 {
    public boolean method_14166(class_3222 a0, class_2394 a1, boolean a2, double a3, double a4, double a5, int a6, double a7, double a8, double a9, double a10) { return false; }
    public class_1297 method_14190(java.util.UUID a0) { return null; }
    public int method_14199(class_2394 a0, double a1, double a2, double a3, int a4, double a5, double a6, double a7, double a8) { return 0; }
    public class_26 method_17983() { return null; }
    public it.unimi.dsi.fastutil.longs.LongSet method_17984() { return null; }
    public boolean method_17988(int a0, int a1, boolean a2) { return false; }
    public java.util.List<class_3222> method_18766(java.util.function.Predicate<? super class_3222> a0) { return null; }
    public class_5138 method_27056() { return null; }
    public Iterable<class_1297> method_27909() { return null; }
    public class_3215 method_14178() { return null; }
    public class_2791 method_8497(int a0, int a1) { return null; }
    public java.util.List<class_3222> method_18456() { return null; }
    public class_3218() {}
}
