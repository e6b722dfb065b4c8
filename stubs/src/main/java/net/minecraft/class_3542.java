// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_3542 {
    default String method_15434() { return ""; }
}
