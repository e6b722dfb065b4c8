// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3230<T> {
    public static <T> class_3230<T> method_20628(String a0, java.util.Comparator<T> a1, int a2) { return null; }
    public class_3230() {}
}
