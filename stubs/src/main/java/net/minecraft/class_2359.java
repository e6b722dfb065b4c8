// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_2359<T> extends Iterable<T> {
    default T method_10200(int a0) { return null; }
    default int method_10206(T a0) { return 0; }
}
