// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_5597<E extends class_1297> extends class_583<E> {
    public class_630 method_32008() { return null; }
    public class_5597() {}
}
