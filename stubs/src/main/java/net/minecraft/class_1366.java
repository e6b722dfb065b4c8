// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1366 extends class_1352 {
    protected double method_6289(class_1309 a0) { return 0.0; }
    public void method_28346() { }
    public class_1314 field_6503;
    public int field_24667;
    public class_1366() {}
    public class_1366(class_1314 a0, double a1, boolean a2) {}
}
