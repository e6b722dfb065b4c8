// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A kind of statistic: one stat per value, made when first asked for. */
public class class_3448<T> implements Iterable<class_3445<T>> {
    private final java.util.Map<T, class_3445<T>> stats = new java.util.LinkedHashMap<>();
    public class_3445<T> method_14956(T a0) { return stats.computeIfAbsent(a0, v -> new class_3445<>(this, v)); }
    public java.util.Iterator<class_3445<T>> iterator() { return stats.values().iterator(); }
    public class_3448() {}
}
