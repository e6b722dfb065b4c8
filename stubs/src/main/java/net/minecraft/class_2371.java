// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2371<E> extends java.util.AbstractList<E> {
    public static <E> class_2371<E> method_10213(int a0, E a1) { return null; }
    public E get(int a0) { return null; }
    public int size() { return 0; }
    public class_2371() {}
}
