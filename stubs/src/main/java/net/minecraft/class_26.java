// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_26 {
    public void method_125() { }
    public <T extends class_18> T method_17924(java.util.function.Function<class_2487, T> a0, java.util.function.Supplier<T> a1, String a2) { return null; }
    public class_26() {}
}
