// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3448<T> implements Iterable<class_3445<T>> {
    public class_3445<T> method_14956(T a0) { return null; }
    public java.util.Iterator<class_3445<T>> iterator() { return null; }
    public class_3448() {}
}
