// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_6862<T> {
    public static class_6862 method_40092(class_5321 a0, class_2960 a1) { return null; }
    public class_6862() {}
}
