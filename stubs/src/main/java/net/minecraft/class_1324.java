// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1324 {
    public void method_6192(double a0) { }
    public java.util.Set<class_1322> method_6193(class_1322.class_1323 a0) { return null; }
    public double method_6194() { return 0.0; }
    public java.util.Set<class_1322> method_6195() { return null; }
    public boolean method_6196(class_1322 a0) { return false; }
    public class_1320 method_6198() { return null; }
    public class_1322 method_6199(java.util.UUID a0) { return null; }
    public void method_6200(java.util.UUID a0) { }
    public double method_6201() { return 0.0; }
    public void method_26835(class_1322 a0) { }
    public void method_26837(class_1322 a0) { }
    public class_1324() {}
    public class_1324(class_1320 a0, java.util.function.Consumer<class_1324> a1) {}
}
