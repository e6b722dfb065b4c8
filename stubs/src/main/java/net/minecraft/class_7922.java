// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public interface class_7922<T> extends class_2378<T> {
}
