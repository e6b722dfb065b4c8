// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_3300 extends class_5912 {
    default java.util.Map<class_2960, class_3298> method_14488(String a0, java.util.function.Predicate<class_2960> a1) { return new java.util.HashMap<>(); }
}
