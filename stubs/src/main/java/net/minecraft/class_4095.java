// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_4095<E extends class_1309> {
    public void method_18875(class_4140 a0) { }
    public boolean method_18876(class_4140 a0, class_4141 a1) { return false; }
    public <U> void method_18878(class_4140<U> a0, U a1) { }
    public boolean method_18896(class_4140 a0) { return false; }
    public <U> java.util.Optional<U> method_18904(class_4140<U> a0) { return java.util.Optional.empty(); }
    public <U> void method_24525(class_4140<U> a0, U a1, long a2) { }
    public <U> void method_24535(class_4140<U> a0, java.util.Optional<? extends U> a1) { }
    public long method_36978(class_4140 a0) { return 0; }
    public <U> java.util.Optional<U> method_46873(class_4140<U> a0) { return java.util.Optional.empty(); }
    public class_4095() {}
}
