// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3324 {
    public class_3222 method_14566(String a0) { return null; }
    public java.util.List<class_3222> method_14571() { return null; }
    public void method_14576(class_3222 a0) { }
    public class_3222 method_14602(java.util.UUID a0) { return null; }
    public void method_14617() { }
    public class_3324() {}
}
