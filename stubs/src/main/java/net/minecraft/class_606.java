// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_606<T extends class_1308> extends class_572<T> {
    public class_606() {}
    public class_606(class_630 a0) {}
}
