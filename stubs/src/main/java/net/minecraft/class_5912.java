// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_5912 {
    default java.util.Optional<class_3298> method_14486(class_2960 a0) { return java.util.Optional.empty(); }
}
