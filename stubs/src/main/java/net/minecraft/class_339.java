// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_339 implements class_4068, class_364, class_8021 {
    private int x, y, width, height;
    private class_2561 message = class_2561.method_43473();
    private class_7919 tooltip;
    public void method_25348(double a0, double a1) { }
    protected void method_25349(double a0, double a1, double a2, double a3) { }
    public void method_25354(class_1144 a0) { }
    public void method_25355(class_2561 a0) { message = a0; }
    public void method_25357(double a0, double a1) { }
    /** Whether the point is on the widget while it is active and shown. */
    protected boolean method_25361(double a0, double a1) { return field_22763 && field_22764 && method_25405(a0, a1); }
    public boolean method_25405(double a0, double a1) { return a0 >= x && a1 >= y && a0 < x + width && a1 < y + height; }
    /** A left click on the widget clicks it. */
    public boolean method_25402(double a0, double a1, int a2) {
        if (a2 != 0 || !method_25361(a0, a1)) return false;
        method_25348(a0, a1);
        return true;
    }
    public class_2561 method_25369() { return message; }
    public void method_47400(class_7919 a0) { tooltip = a0; }
    public void method_48579(class_332 a0, int a1, int a2, float a3) { }
    /** Notes the hover and draws the widget when shown (the stand-in's draw context draws nothing). */
    public void method_25394(class_332 a0, int a1, int a2, float a3) {
        if (!field_22764) return;
        field_22762 = method_25405(a1, a2);
        method_48579(a0, a1, a2, a3);
    }
    public boolean method_49606() { return field_22762; }
    public int method_46426() { return x; }
    public int method_46427() { return y; }
    public int method_25368() { return width; }
    public int method_25364() { return height; }
    public boolean field_22762;
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    public class_339() {}
    public class_339(int a0, int a1, int a2, int a3, class_2561 a4) { x = a0; y = a1; width = a2; height = a3; message = a4; }
}
