// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_6395 {
    float unclampedCall(class_1799 a0, class_638 a1, class_1309 a2, int a3);
}
