// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2688<O, S> {
    public <T extends Comparable<T>> T method_11654(class_2769<T> a0) { return null; }
    public <T extends Comparable<T>, V extends T> S method_11657(class_2769<T> a0, V a1) { return null; }
    public boolean method_28498(class_2769 a0) { return false; }
    public class_2688() {}
}
