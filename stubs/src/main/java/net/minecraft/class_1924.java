// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_1924 {
    default java.util.List<class_1297> method_8333(class_1297 a0, class_238 a1, java.util.function.Predicate<? super class_1297> a2) { return new java.util.ArrayList<>(); }
    default java.util.List<class_1297> method_8335(class_1297 a0, class_238 a1) { return new java.util.ArrayList<>(); }
    default <T extends class_1297> java.util.List<T> method_8390(Class<T> a0, class_238 a1, java.util.function.Predicate<? super T> a2) { return new java.util.ArrayList<>(); }
    default <T extends class_1297> java.util.List<T> method_18023(class_5575<class_1297, T> a0, class_238 a1, java.util.function.Predicate<? super T> a2) { return new java.util.ArrayList<>(); }
    default java.util.List<? extends class_1657> method_18456() { return new java.util.ArrayList<>(); }
    /**
     * Unlike the game's defaults, which search the player list, these two give null here even when
     * method_18456 is overridden.
     */
    default class_1657 method_18460(class_1297 a0, double a1) { return null; }
    default class_1657 method_18470(java.util.UUID a0) { return null; }
    default java.util.List<class_265> method_20743(class_1297 a0, class_238 a1) { return new java.util.ArrayList<>(); }
}
