// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A value an item model reads from the stack and its holder. */
public interface class_1800 {
    float call(class_1799 a0, class_638 a1, class_1309 a2, int a3);
}
