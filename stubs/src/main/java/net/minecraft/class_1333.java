// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1333 {
    public void method_6226(class_1297 a0, float a1, float a2) { }
    public void method_6230(double a0, double a1, double a2, float a3, float a4) { }
    public void method_20248(double a0, double a1, double a2) { }
    public class_1333() {}
}
