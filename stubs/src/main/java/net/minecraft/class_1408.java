// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1408 {
    public boolean method_6334(class_11 a0, double a1) { return false; }
    public boolean method_6335(class_1297 a0, double a1) { return false; }
    public boolean method_6337(double a0, double a1, double a2, double a3) { return false; }
    public void method_6340() { }
    public class_11 method_6348(class_2338 a0, int a1) { return null; }
    public boolean method_6351() { return false; }
    public boolean method_6357() { return false; }
    public class_1308 field_6684;
    public class_1408() {}
}
