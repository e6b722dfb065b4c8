// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1002<T extends class_1308, M extends class_583<T>> extends class_3887<T, M> {
    public class_1002() {}
}
