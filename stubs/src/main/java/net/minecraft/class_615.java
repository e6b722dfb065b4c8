// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_615<T extends class_1297> extends class_583<T> {
    public static class_5607 method_32061(class_5605 a0) { return null; }
    public class_615() {}
}
