// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A filter that downcasts a value to a narrower type, or answers null. */
public interface class_5575<B, T extends B> {
    T method_31796(B a0);

    static <B, T extends B> class_5575<B, T> method_31795(Class<T> a0) {
        return value -> a0.isInstance(value) ? a0.cast(value) : null;
    }
}
