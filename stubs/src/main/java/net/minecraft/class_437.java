// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_437 implements class_4069, class_4068 {
    public void method_25393() { }
    public void method_25419() { }
    public void method_25420(class_332 a0) { }
    public boolean method_25421() { return false; }
    protected void method_25426() { }
    public void method_25432() { }
    public static boolean method_25442() { return false; }
    public <T extends class_364> T method_37063(T a0) { return null; }
    public void method_37067() { }
    public void method_41843() { }
    public class_310 field_22787;
    public int field_22789;
    public int field_22790;
    public class_327 field_22793;
    /** Sets the client and size, then builds the screen (no drawing here). */ public void method_25423(class_310 a0, int a1, int a2) { field_22787 = a0; field_22789 = a1; field_22790 = a2; method_25426(); }
    public class_437() {}
    public class_437(class_2561 a0) {}
}
