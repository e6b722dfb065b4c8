// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_1941 extends class_1922 {
    default boolean method_8587(class_1297 a0, class_238 a1) { return false; }
    default class_2784 method_8621() { return null; }
    default boolean method_17892(class_1297 a0) { return false; }
    default boolean method_18026(class_238 a0) { return false; }
    default java.util.List<class_265> method_20743(class_1297 a0, class_238 a1) { return new java.util.ArrayList<>(); }
    default Iterable<class_265> method_20812(class_1297 a0, class_238 a1) { return java.util.List.of(); }
}
