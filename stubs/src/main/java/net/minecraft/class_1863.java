// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1863 {
    public class_2371 method_8128(class_3956 a0, class_1263 a1, class_1937 a2) { return null; }
    public java.util.Optional<? extends class_1860<?>> method_8130(class_2960 a0) { return java.util.Optional.empty(); }
    public <C extends class_1263, T extends class_1860<C>> java.util.Optional<T> method_8132(class_3956<T> a0, C a1, class_1937 a2) { return java.util.Optional.empty(); }
    public <C extends class_1263, T extends class_1860<C>> java.util.List<T> method_30027(class_3956<T> a0) { return new java.util.ArrayList<>(); }
    public class_1863() {}
}
