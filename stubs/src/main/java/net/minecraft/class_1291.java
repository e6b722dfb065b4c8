// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1291 {
    public boolean method_5552(int a0, int a1) { return false; }
    public class_1291 method_5566(class_1320 a0, String a1, double a2, class_1322.class_1323 a3) { return null; }
    public void method_5572(class_1309 a0, int a1) { }
    public boolean method_5573() { return false; }
    public class_4081 method_18792() { return null; }
    public class_1291() {}
    public class_1291(class_4081 a0, int a1) {}
}
