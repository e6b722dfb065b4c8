// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

/** A model predicate whose value is kept between 0 and 1. */
public interface class_6395 extends class_1800 {
    float unclampedCall(class_1799 a0, class_638 a1, class_1309 a2, int a3);
    @Override default float call(class_1799 a0, class_638 a1, class_1309 a2, int a3) { return Math.max(0f, Math.min(1f, unclampedCall(a0, a1, a2, a3))); }
}
