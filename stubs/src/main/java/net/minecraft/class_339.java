// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_339 implements class_4068, class_364, class_8021 {
    public void method_25348(double a0, double a1) { }
    protected void method_25349(double a0, double a1, double a2, double a3) { }
    public void method_25354(class_1144 a0) { }
    public void method_25355(class_2561 a0) { }
    public void method_25357(double a0, double a1) { }
    protected boolean method_25361(double a0, double a1) { return false; }
    public class_2561 method_25369() { return class_2561.method_43473(); }
    public void method_47400(class_7919 a0) { }
    public void method_48579(class_332 a0, int a1, int a2, float a3) { }
    public boolean method_49606() { return false; }
    public boolean field_22762;
    public boolean field_22763;
    public boolean field_22764;
    public class_339() {}
}
