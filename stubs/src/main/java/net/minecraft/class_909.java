// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_909<T extends class_1308, M extends class_572<T>> extends class_927<T, M> {
    public class_909() {}
    public class_909(class_5617.class_5618 a0, M a1, float a2) {}
}
