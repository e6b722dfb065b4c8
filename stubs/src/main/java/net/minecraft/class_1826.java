// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1826 extends class_1792 {
    public static class_1826 method_8019(class_1299 a0) { return new class_1826(); }
    public java.util.Optional<class_1308> method_24793(class_1657 a0, class_1308 a1, class_1299<? extends class_1308> a2, class_3218 a3, class_243 a4, class_1799 a5) { return java.util.Optional.empty(); }
    public class_1826() {}
}
