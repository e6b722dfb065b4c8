// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_4069 extends class_364 {
    default void method_25395(class_364 a0) { }
    default java.util.List<? extends class_364> method_25396() { return new java.util.ArrayList<>(); }
    default class_364 method_25399() { return null; }
}
