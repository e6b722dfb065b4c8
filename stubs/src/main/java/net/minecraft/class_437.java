// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_437 implements class_4069, class_4068 {
    protected class_2561 field_22785 = class_2561.method_43473();
    private final java.util.List<class_364> children = new java.util.ArrayList<>();
    private class_364 focused;
    public void method_25393() { }
    /** Closes the screen: the client shows none. */
    public void method_25419() { if (field_22787 != null) field_22787.method_1507(null); }
    public void method_25420(class_332 a0) { }
    public boolean method_25421() { return true; }
    protected void method_25426() { }
    public void method_25432() { }
    public static boolean method_25442() { return false; }
    public class_2561 method_25440() { return field_22785; }
    public <T extends class_364> T method_37063(T a0) { children.add(a0); return a0; }
    public void method_37067() { children.clear(); }
    public void method_41843() { method_37067(); method_25395(null); method_25426(); }
    public java.util.List<? extends class_364> method_25396() { return children; }
    public void method_25395(class_364 a0) { focused = a0; }
    public class_364 method_25399() { return focused; }
    /** The first child under the point that takes the click gets the focus. */
    public boolean method_25402(double a0, double a1, int a2) {
        for (class_364 child : new java.util.ArrayList<>(children)) {
            if (child.method_25402(a0, a1, a2)) { method_25395(child); return true; }
        }
        return false;
    }
    /** Draws the children that draw (the stand-in's draw context draws nothing). */
    public void method_25394(class_332 a0, int a1, int a2, float a3) {
        for (class_364 child : new java.util.ArrayList<>(children)) if (child instanceof class_4068 d) d.method_25394(a0, a1, a2, a3);
    }
    public class_310 field_22787;
    public int field_22789;
    public int field_22790;
    public class_327 field_22793;
    /** Sets the client and size, then builds the screen afresh (no drawing here). */
    public void method_25423(class_310 a0, int a1, int a2) { field_22787 = a0; field_22793 = a0.field_1772; field_22789 = a1; field_22790 = a2; method_41843(); }
    public class_437() {}
    public class_437(class_2561 a0) { field_22785 = a0; }
}
