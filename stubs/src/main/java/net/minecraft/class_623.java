// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_623<T extends class_1642> extends class_572<T> {
    public class_623() {}
    public class_623(class_630 a0) {}
}
