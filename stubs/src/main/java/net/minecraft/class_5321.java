// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_5321<T> {
    public class_2960 method_29177() { return null; }
    public static class_5321 method_29179(class_5321 a0, class_2960 a1) { return null; }
    public class_5321() {}
}
