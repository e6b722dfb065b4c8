// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_612<T extends class_1297> extends class_583<T> {
    public static class_5607 method_32060(class_5605 a0) { return null; }
    public class_612() {}
}
