// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3213 extends class_1259 {
    public void method_14088(class_3222 a0) { }
    public void method_14089(class_3222 a0) { }
    public void method_14091(boolean a0) { }
    public java.util.Collection<class_3222> method_14092() { return new java.util.ArrayList<>(); }
    public void method_14094() { }
    public class_3213() {}
    public class_3213(class_2561 a0, class_1259.class_1260 a1, class_1259.class_1261 a2) {}
}
