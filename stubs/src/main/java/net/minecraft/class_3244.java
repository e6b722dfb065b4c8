// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3244 implements class_5629 {
    public void method_14360(double a0, double a1, double a2, float a3, float a4, java.util.Set<class_2709> a5) { }
    public void method_14363(double a0, double a1, double a2, float a3, float a4) { }
    public void method_14367(class_2561 a0) { }
    public boolean method_29780(class_1297 a0) { return false; }
    public boolean field_14131;
    public int field_14138;
    public class_3222 field_14140;
    public class_3244() {}
}
